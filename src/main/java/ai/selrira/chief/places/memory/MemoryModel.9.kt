package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.PersonReview
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.places.placeAttempt

class MemoryModel(
    /** The Projects model. */
    val projects: ProjectsModel,
    /** The shared model. */
    val shared: SharedModel,
)
{

    private var source: MemoryApi? = null
    /** Raised on every reset. */
    private var generation = 0L

    private var viewsAsked: String? = null

    private var rememberKey: Pair<Any?, Long>? = null
    private var correctionKey: Pair<Any?, Long>? = null
    private var forgetKey: Pair<Any?, Long>? = null

    // — The people on the screen —

    /** Each id once, removed ones gone. */
    val visiblePeople: List<MemoryPerson>
        get()
        {
            val read = people.value ?: return emptyList()
            // Duplicate ids keep their first entry. A person with no last confirmed contact sorts
            // as an empty string, so they come after everyone with one of the same closeness.
            return read.people
                .distinctBy { it.id }
                .filter { !it.isRemoved }
                // Closest first, then by last contact, then by name.
                .sortedWith(
                    compareByDescending<MemoryPerson> { it.closeness }
                        .thenByDescending { it.lastConfirmedContact ?: "" }
                        .thenBy(String.CASE_INSENSITIVE_ORDER, { it.title })
                )
        }

    /** The ones the backend reported itself capable of. */
    val sources: List<MemorySource>
        get() = MemorySources.summaries(coverage.value, firstRead.value)

    /** What could not be read, in words. */
    val gaps: List<String>
        get() = MemorySources.gaps(firstRead.value)

    /** The people's failure, but only when the coverage and the first read failed too. */
    val overviewFailure: ChiefError?
        get()
        {
            val failure = people.failure ?: return null
            // The people's failure shows on the overview only when all three reads failed; if
            // coverage or the first read succeeded, that part of the page still has something to
            // show.
            if (coverage.failure != null && firstRead.failure != null) return failure
            return null
        }

    /**
     * Everything was read, and there are neither people nor sources to show.
     */
    val isEmpty: Boolean
        get() = people.value != null && coverage.value != null && firstRead.value != null
            && visiblePeople.isEmpty() && sources.isEmpty()

    // — Search —

    suspend fun filter(source: String?)
    {
        // A source outside 1 to 200 characters is ignored and the current filter stays, the same
        // limit fits() uses for ids. Null clears the filter.
        if (source != null && (source.isEmpty() || source.length > 200)) return
        sourceFilter = source
        checkInvariant()
        // A new filter re-runs the search only when one is shown; the plain list is filtered on
        // its own.
        if (searched != null) search()
    }

    suspend fun searchIn(kind: MemorySearchKind)
    {
        // Choosing the kind already in use does not search again.
        if (kind == searchKind) return
        searchKind = kind
        checkInvariant()
        if (searched != null) search()
    }

    /** Back to the list; the search is forgotten, and so is any pager. */
    fun clearSearch()
    {
        // Results, their cursor and the partial flag go with the search, since results without a
        // search break the invariant.
        query = ""
        searched = null
        results = MemoryLoad.Idle
        resultsCursor = null
        resultsPartial = false
        loadingMore = false
        checkInvariant()
    }

    // — Opening —

    /** Opens an original, shown over Projects. */
    suspend fun openFromProjects(ref: String)
    {
        // Whatever is open is closed first.
        if (route != null) leave()
        // Set after leave(), which clears it, so the original opens already marked as shown over
        // Projects.
        readerInProjects = true
        open(ref)
        post(route is MemoryRoute.Original && readerInProjects) { "the original, shown over Projects" }
    }

    /** Back to where the reader was opened from, or to the page. */
    fun back()
    {
        // Read before the route changes, so a reader opened from another page goes back there.
        val from = returnTo
        if (route is MemoryRoute.Original && from != null)
        {
            route = from
            returnTo = null
            // Leaving the original drops its reading and drafts, because a reading is only allowed
            // while an original is open.
            reading = MemoryLoad.Idle
            readingMore = false
            correction = ""
            correcting = MemoryLoad.Idle
            forgetReason = ""
            forgetting = MemoryLoad.Idle
            checkInvariant()
            return
        }
        leave()
    }

    /** Back to the page, with nothing of what was open still open. */
    fun leave()
    {
        route = null
        returnTo = null
        readerInProjects = false
        reading = MemoryLoad.Idle
        readingMore = false
        who = MemoryLoad.Idle
        evidence = MemoryLoad.Idle
        personEvidence = MemoryLoad.Idle
        correction = ""
        correcting = MemoryLoad.Idle
        forgetReason = ""
        forgetting = MemoryLoad.Idle
        browsing = MemoryLoad.Idle
        browseCursor = null
        browsingMore = false
        viewQuery = ""
        viewList = MemoryLoad.Idle
        viewsCursor = null
        viewsMore = false
        viewsAsked = null
        // The shared model steps back until none of its routes is left.
        while (shared.back()) {}
        checkInvariant()
    }

    /**
     * Hands a route to Projects, first closing any project's evidence open here.
     */
    fun openProjects(route: ProjectsRoute)
    {
        // Any project's evidence here is closed before Projects gets the route, so both never show
        // it at once.
        if (this.route is MemoryRoute.Evidence || returnTo is MemoryRoute.Evidence) leave()
        projects.request(route)
        post(!(this.route is MemoryRoute.Evidence || returnTo is MemoryRoute.Evidence)) { "no project's evidence is open" }
    }

    /** A project's evidence is open — ours, or one a reader came from. */
    val showsInProjects: Boolean
        get() = route is MemoryRoute.Evidence || returnTo is MemoryRoute.Evidence
            || (readerInProjects && route is MemoryRoute.Original)

    /** Opens the shared page. */
    fun openShared()
    {
        // Opening a page always starts from nothing open.
        if (route != null) leave()
        route = MemoryRoute.Shared()
        checkInvariant()
    }

    /** Opens the views page and finds the views. */
    suspend fun openViews()
    {
        if (route != null) leave()
        route = MemoryRoute.Views()
        checkInvariant()
        findViews()
    }

    /** Only an open original that is an observation can be forgotten. */
    val canForget: Boolean
        get() = route is MemoryRoute.Original
            && reading.value?.first?.handle?.let { MemoryApi.isObservation(it) } == true

    /** Leaves what is open and searches for the person's name. */
    suspend fun searchFor(person: MemoryPerson)
    {
        // back() may only return to the page the reader came from rather than close everything.
        back()
        query = person.title
        search()
    }

    // — Undo —

    suspend fun undo()
    {
        val n = notice ?: return
        val undo = n.undo ?: return
        // The notice is cleared before the review runs, so the same undo cannot run twice.
        notice = null
        when (undo)
        {
            is MemoryNotice.Undo.Person ->
                review(undo.person, undo.action, false)
        }
    }

    fun dismissNotice(id: String)
    {
        // Only the notice with this id is dismissed, so a late dismissal cannot close a newer
        // notice.
        if (notice?.id == id) notice = null
        checkInvariant()
    }

    fun dismissFailure()
    {
        actionFailure = null
        checkInvariant()
    }

    // — Reset —

    /** Everything owned: memory, connectors, suggestions, reader and drafts. */
    fun reset()
    {
        // A new generation, so answers still in flight can be told apart.
        generation++
        source = null
        // Projects and shared are reset with this model, since this model opens routes in both.
        projects.reset()
        people = MemoryLoad.Idle
        coverage = MemoryLoad.Idle
        firstRead = MemoryLoad.Idle
        // The search is cleared before the filter and the route, so results never outlive their
        // search.
        clearSearch()
        sourceFilter = null
        back()
        searchKind = MemorySearchKind.REMEMBERED
        draft = ""
        remembering = MemoryLoad.Idle
        forgetKey = null
        pending = emptySet()
        actionFailure = null
        notice = null
        rememberKey = null
        correctionKey = null
        shared.reset()
        // Wiping everything must leave a page that passes.
        checkInvariant()
    }

    // — The read —

    suspend fun reloadPeople()
    {
        // A failed reload keeps the people already shown (see settled), and its failure is also
        // reported as an action failure.
        val read = placeAttempt { api().people() }
        people = settled(people, MemoryLoad.of(read))
        read.failure?.let { actionFailure = it }
    }

    // — Invariants —

    fun checkInvariant()
    {
        invariant(searched?.isNotEmpty() != false) { "a search shown has words" }
        invariant(searched != null || (resultsCursor == null && results.value == null)) { "results belong to a search" }
        invariant(reading.value == null || route is MemoryRoute.Original) { "a reading belongs to an open original" }
        invariant(returnTo == null || route is MemoryRoute.Original) { "only an original returns to the page it was opened from" }
        invariant(evidence.value == null || route is MemoryRoute.Evidence || returnTo is MemoryRoute.Evidence) { "evidence belongs to an open project" }
        invariant(personEvidence.value == null || route is MemoryRoute.Person || returnTo is MemoryRoute.Person) { "a person's evidence belongs to that person's page" }
        invariant(browsing.value == null || route is MemoryRoute.Browse || returnTo is MemoryRoute.Browse) { "a source's originals belong to its page" }
        invariant(viewList.value == null || route is MemoryRoute.Views || returnTo is MemoryRoute.Views) { "the views belong to their page" }
        // A withdrawal in progress may exist, but a recorded one must already have closed the
        // reader.
        invariant(forgetting.value == null) { "a withdrawal, once recorded, closes the reader" }
        invariant(notice?.message?.isNotEmpty() != false) { "a notice says what happened" }
    }

    /**
     * settled example: old holds people and new failed, so old is kept; if old was empty or new
     * succeeded, new is used.
     */
    companion object
    {
        /** A failed load keeps the data already there. */
        fun settled(old: MemoryLoad, new: MemoryLoad): MemoryLoad =
            if (new.failure == null || old.value == null) new else old

        /** A usable id: not empty, and at most 200 characters. */
        fun fits(id: String): Boolean = id.length in 1..200

        /** The opposite mark. */
        fun reverse(action: PersonReview): PersonReview = when (action)
        {
            // Each mark maps to its opposite and back, so reversing twice gives the original mark.
            PersonReview.CLOSE -> PersonReview.NOT_CLOSE
            PersonReview.NOT_CLOSE -> PersonReview.CLOSE
            PersonReview.REMOVE -> PersonReview.RESTORE
            PersonReview.RESTORE -> PersonReview.REMOVE
        }

        /** What to say once a confirmed change is known to have made it. */
        fun words(action: PersonReview, name: String): String = when (action)
        {
            PersonReview.CLOSE -> "Marked $name as close."
            PersonReview.NOT_CLOSE -> "$name is no longer marked close."
            PersonReview.REMOVE -> "Removed $name."
            PersonReview.RESTORE -> "$name is back."
        }
    }
}
