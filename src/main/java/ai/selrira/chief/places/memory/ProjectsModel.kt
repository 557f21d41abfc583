/*
 * Holds all Compose state of the Projects tab and the actions behind it: moving between the list,
 * a project, the unfiled sessions, the Add, Settings and About-you pages, reading through the
 * connected ProjectsApi, and writes such as filing, reviewing, suggestions, people and card lines.
 * Actions run as coroutines in the model's scope through act; each write runs inside busyWith
 * under a key, wraps the call in placeAttempt to get a PlaceRead, sets flash from the outcome,
 * then re-reads what it changed. connect has to run before any read: most reads return quietly
 * without a source, while api() fails. reset raises generation, and keyFor keeps one idempotency
 * key per thing and words until reset, so a repeated send reuses its key.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AboutYou
import ai.selrira.chief.client.places.CardLine
import ai.selrira.chief.client.places.CollaboratorChoice
import ai.selrira.chief.client.places.CollaboratorSuggestion
import ai.selrira.chief.client.places.CollaboratorsRead
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectPerson
import ai.selrira.chief.client.places.ProjectReview
import ai.selrira.chief.client.places.ProjectSession
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.client.places.ProjectsRead
import ai.selrira.chief.client.places.SessionsPage
import ai.selrira.chief.client.places.SuggestionChoice
import ai.selrira.chief.client.places.SuggestionsRead
import ai.selrira.chief.client.places.TakeawayAction
import ai.selrira.chief.client.places.TakeawayLine
import ai.selrira.chief.client.places.TakeawaysPage
import ai.selrira.chief.client.places.projects
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The Projects tab: your projects, what Chief suggests, the unfiled sessions, the card about you
 * and the folders note, read through [ProjectsApi]. Every field is Compose state.
 */
class ProjectsModel(scope: CoroutineScope? = null, preferences: SharedPreferences? = null) {
    /**
     * With no scope passed in, the model runs its work in a MainScope it creates itself.
     */
    private val scope: CoroutineScope = scope ?: MainScope()

    /** The connected tools; null until [connect]. */
    var source: ProjectsApi? = null
        /**
         * Only connect sets it and reset clears it, so a null source means no reads can start.
         */
        private set

    /** Raised by every load and reset; work begun under an older one lands nowhere. */
    internal var generation = 0L

    /**
     * Null means the list page; set through go, or straight to null by request(null).
     */
    var route: ProjectsRoute? by mutableStateOf(null)
        private set
    /** The project page shows its edit form. */
    var editing: Boolean by mutableStateOf(false)
    /**
     * A route waiting for openRequested, which takes it once and clears it; reset also clears it.
     */
    private var requested: ProjectsRoute? = null

    /**
     * Reads test list.value rather than the stage, so an earlier list stays on screen while a new
     * read is under way.
     */
    var list: MemoryLoad<ProjectsRead> by mutableStateOf(MemoryLoad.Idle)
    /**
     * Kept only while a list is Loaded, so the page can show the earlier list with the failure
     * over it instead of a failure page.
     */
    var listFailure: ChiefError? by mutableStateOf(null)
    var summaries: Map<String, TrackedSummary> by mutableStateOf(emptyMap())
    /**
     * saveNote replaces it with what the server answered, not with what was typed.
     */
    var note: MemoryLoad<String?> by mutableStateOf(MemoryLoad.Idle)
    var noteDraft: String by mutableStateOf("")
    /**
     * Set only by a failed saveNote and cleared by the next successful one.
     */
    var noteFailure: ChiefError? by mutableStateOf(null)
    var suggestions: MemoryLoad<SuggestionsRead> by mutableStateOf(MemoryLoad.Idle)
    /** The suggestions ticked for a bulk choice, by id. */
    var selected: Set<String> by mutableStateOf(emptySet())
    var collaborators: MemoryLoad<CollaboratorsRead> by mutableStateOf(MemoryLoad.Idle)
    /**
     * Null until countUnfiled gets a page; the second value is true when that page came with a
     * cursor, so more sessions exist than were counted.
     */
    var unfiled: UnfiledCount? by mutableStateOf(null)
    var sessions: MemoryLoad<List<ProjectSession>> by mutableStateOf(MemoryLoad.Idle)
    /**
     * The cursor for the next page of sessions; null means no more pages, and moreSessions then
     * does nothing.
     */
    var sessionsCursor: String? by mutableStateOf(null)
    /**
     * True once any later page was appended, and false again only after go.
     */
    var sessionsPaged: Boolean by mutableStateOf(false)
    var sessionsFailure: ChiefError? by mutableStateOf(null)
    /**
     * True only while moreSessions pages through the Unfiled route.
     */
    var unfiledWalking: Boolean by mutableStateOf(false)
    /**
     * Replaced only when an Unfiled read returns a non-empty list, so an empty answer keeps the
     * earlier choices.
     */
    var unfiledProjects: List<Pair<String, String>> by mutableStateOf(emptyList())
    /**
     * Filled by refreshOpen for a project route and extended by moreLines.
     */
    var lines: MemoryLoad<TakeawaysPage> by mutableStateOf(MemoryLoad.Idle)
    var aboutYou: MemoryLoad<AboutYou> by mutableStateOf(MemoryLoad.Idle)
    /**
     * Like listFailure: kept only while an earlier card is still Loaded.
     */
    var aboutYouFailure: ChiefError? by mutableStateOf(null)
    /** What is being sent, by key ("card-add", "card:<line>", "more-sessions", a project's id…). */
    var busy: Set<String> by mutableStateOf(emptySet())
    /**
     * Each outcome overwrites the last one; there is one line at a time.
     */
    var flash: ProjectsFlash? by mutableStateOf(null)
    var highlight: ProjectsHighlight? by mutableStateOf(null)
    /**
     * Set by fileAll, cleared by go and dismissFileAll.
     */
    var fileAllReport: FileAllReport? by mutableStateOf(null)
    /** The Add page's name as typed. */
    var addName: String by mutableStateOf("")
    /** The edit form's words, and what the page showed when it opened. */
    var aboutDraft: AboutTexts? by mutableStateOf(null)
    /**
     * The snapshot openEdit took; saveAbout compares the draft to it to learn what changed, and
     * does nothing without it.
     */
    private var aboutWas: AboutShown? = null
    /**
     * Set only through setRefreshing; refresh sets it, and the refreshing epoch or reset clears
     * it.
     */
    private val refreshingState = mutableStateOf(false)
    /**
     * Maps "id|words" to a random UUID; it only grows until reset clears it.
     */
    private val keys = HashMap<String, String>()
    /**
     * The project as it was before the last review, which undo answers with the opposite choice.
     */
    private var undoOffer: UndoOffer? = null

    /** Pull to refresh is running. */
    val refreshing: Boolean get() = refreshingState.value

    /**
     * Writes the backing state directly, so the flag can be cleared from outside the model.
     */
    fun setRefreshing(on: Boolean) { refreshingState.value = on }

    /** The project whose page is open, from the list as read. */
    val opened: MemoryProject?
        get() = (route as? ProjectsRoute.Project)?.let { r -> list.value?.projects?.firstOrNull { it.id == r.key } }

    /** Each tracked project with the repository suggestion it would absorb. */
    val matched: Map<String, ProjectSuggestion>
        get() = ProjectMatch.pairs(list.value?.tracked.orEmpty(), suggestions.value?.suggestions.orEmpty())

    /**
     * Only stores the tools; nothing is read until reload or another read runs.
     */
    fun connect(api: ChiefApi) {
        source = api.projects
    }

    /**
     * Either way this never returns without a source: error throws even if the precondition lets
     * the call through.
     */
    fun api(): ProjectsApi = source ?: run {
        pre(false) { "Projects is connected before it reads" }
        error("Projects is not connected")
    }

    /** Runs [work] in the model's scope. */
    fun act(work: suspend ProjectsModel.() -> Unit): Job = scope.launch { work() }

    /**
     * A key already busy makes a second call return at once, so a double tap sends once; the
     * finally removes the key even when work throws or is cancelled.
     */
    private suspend fun busyWith(key: String, work: suspend () -> Unit) {
        if (key in busy) return
        // A new set is assigned instead of mutating one, so Compose sees each change.
        busy = busy + key
        try { work() } finally { busy = busy - key }
    }

    /** Reads the list, the folders note, suggestions, collaborators and the unfiled count. */
    suspend fun reload() {
        // Without a connected source the reload does nothing and generation stays as it was.
        val api = source ?: return
        // Each reload takes a new epoch, handed on so work from an older reload can be told apart.
        val epoch = ++generation
        // Loading is shown only when there is no list yet; a reload over a shown list keeps it.
        if (list.value == null) list = MemoryLoad.Loading
        // A mutable flag passed into projectsLoad, which can set it; summaries are read only when
        // it is set and a list exists.
        val fresh = Ref.BooleanRef()
        // coroutineScope waits for all the work projectsLoad starts in it before the list is
        // looked at.
        coroutineScope { projectsLoad(this@ProjectsModel, epoch, fresh, api) }
        val read = list.value
        if (fresh.element && read != null) summarizeTracked(epoch, read.tracked, api)
        // Reads the open page afterwards without reloading again, since reread is false.
        refreshOpen(reread = false)
    }

    /** Takes a list read: kept when it landed, the earlier list kept with its failure otherwise. */
    fun keepList(read: PlaceRead<ProjectsRead>): Boolean {
        // The new read is settled against the current list rather than replacing it, so a failure
        // does not wipe an earlier list.
        list = MemoryModel.settled(list, MemoryLoad.of(read))
        listFailure = read.failure?.takeIf { list is MemoryLoad.Loaded }
        // True only when this read landed, whatever the list now holds.
        return read is PlaceRead.Got
    }

    /** Reads the list again on its own. */
    suspend fun reloadList() {
        // Unlike reload it raises no generation and reads no suggestions, collaborators or counts.
        keepList(listPlaceAttempt(api()))
    }

    suspend fun loadIfNeeded() {
        // Only an Idle list is read; a Loaded or Failed one waits for reload or refresh.
        if (list is MemoryLoad.Idle) reload()
    }

    /** Reads what the open page needs and has not read yet. */
    suspend fun readIfNeeded() {
        // The list comes first, then only the open page's part that is still Idle.
        loadIfNeeded()
        when (route) {
            is ProjectsRoute.Unfiled -> if (sessions is MemoryLoad.Idle) readSessions(null)
            is ProjectsRoute.Project -> if (lines is MemoryLoad.Idle) refreshOpen(reread = false)
            is ProjectsRoute.AboutYou -> if (aboutYou is MemoryLoad.Idle) readAboutYou()
            else -> {}
        }
    }

    /** Pull to refresh: reads everything again; only the newest refresh clears the flag. */
    fun refresh() {
        // The flag goes up at once, before the launched work starts.
        setRefreshing(true)
        // generation + 1 is the epoch the next reload will take, so refreshEpoch can tell whether
        // a later refresh overtook this one.
        act { refreshEpoch(generation + 1) }
    }

    /** Reads the list and the open page again. */
    suspend fun refreshOpen() = reload()

    /**
     * With reread true this hands over to reload, which calls back here with false, so the two
     * never loop.
     */
    private suspend fun refreshOpen(reread: Boolean) {
        if (reread) return reload()
        when (val r = route) {
            is ProjectsRoute.Project -> if (ProjectKeys.isKey(r.key)) {
                val api = api()
                // Loading only when no lines are shown yet; otherwise the old lines stay until the
                // new ones settle.
                if (lines.value == null) lines = MemoryLoad.Loading
                lines = MemoryModel.settled(lines, MemoryLoad.of(coroutineScope { takeawaysPage(api, r) }))
                // Sessions restart from the first page, dropping any pages appended earlier.
                readSessions(null)
            }
            is ProjectsRoute.Unfiled -> readSessions(null)
            is ProjectsRoute.AboutYou -> readAboutYou()
            else -> {}
        }
    }

    // ── Routes ────────────────────────────────────────────────────────────

    /** Remembers a route to open when Projects next shows; null asks for the list. */
    fun request(route: ProjectsRoute?) {
        // A non-null route only waits for openRequested; null also drops the open page at once.
        requested = route
        if (route == null) this.route = null
    }

    /** Opens the route last requested, once. */
    suspend fun openRequested() {
        val target = requested ?: return
        // Cleared before opening so the same request is never opened twice.
        requested = null
        openRequested(target)
    }

    /**
     * Every page change clears the per-page state, so a new page never shows the last page's
     * sessions, lines, paging or file-all report; the list, suggestions and card stay.
     */
    private fun go(to: ProjectsRoute?) {
        route = to
        editing = false
        sessions = MemoryLoad.Idle
        sessionsCursor = null
        sessionsPaged = false
        sessionsFailure = null
        lines = MemoryLoad.Idle
        fileAllReport = null
    }

    /**
     * go makes a new route object even for the same key, so answers still coming for the previous
     * page are dropped by readSessions.
     */
    suspend fun open(key: String) {
        go(ProjectsRoute.Project(key))
        loadIfNeeded()
        refreshOpen(reread = false)
    }

    suspend fun openUnfiled() {
        // Sessions are read in full here, unlike readIfNeeded which reads them only when Idle.
        go(ProjectsRoute.Unfiled())
        loadIfNeeded()
        readSessions(null)
    }

    /**
     * Needs no read; the typed name starts empty on each opening.
     */
    fun openAdd() { go(ProjectsRoute.Add()); addName = "" }

    suspend fun openSettings() {
        go(ProjectsRoute.Settings())
        loadIfNeeded()
    }

    /**
     * The card is read on every opening, not only when Idle.
     */
    suspend fun openAboutYou() {
        go(ProjectsRoute.AboutYou())
        readAboutYou()
    }

    /** Opens the edit form for the open project, filled with what it shows. */
    fun openEdit() {
        // Without an open project, for example before the list is read, the form does not open.
        val project = opened ?: return
        val was = AboutShown.of(project)
        aboutWas = was
        // Draft and snapshot start equal, so an untouched save sends no changes.
        aboutDraft = was.getTexts()
        editing = true
    }

    /** One step back: from the edit form to its project, else to the list. */
    fun back() {
        // Leaving the form keeps the route and all read state.
        if (editing) { editing = false; return }
        go(null)
    }

    // ── Reads ─────────────────────────────────────────────────────────────

    suspend fun readAboutYou() {
        val api = source ?: return
        // Loading only when no card is shown yet.
        if (aboutYou.value == null) aboutYou = MemoryLoad.Loading
        val read = placeAttempt { fetchAboutYou(api) }
        aboutYou = MemoryModel.settled(aboutYou, MemoryLoad.of(read))
        // Shown with the earlier card, as with listFailure.
        aboutYouFailure = read.failure?.takeIf { aboutYou is MemoryLoad.Loaded }
    }

    suspend fun readSuggestions() {
        val api = source ?: return
        val read = placeAttempt { fetchSuggestions(api) }
        suggestions = MemoryModel.settled(suggestions, MemoryLoad.of(read))
        // Drops ticks of suggestions no longer offered: ticked {a, b} against offered {b, c}
        // leaves {b}.
        selected = selected intersect suggestions.value?.suggestions.orEmpty().map { it.id }.toSet()
    }

    suspend fun readCollaborators() {
        val api = source ?: return
        // Collaborators keep their earlier value through a failed read, settled the same way as
        // the list.
        collaborators = MemoryModel.settled(collaborators, MemoryLoad.of(placeAttempt { fetchCollaborators(api) }))
    }

    suspend fun refreshCollaborators() = readCollaborators()

    /** Counts the unfiled sessions for the list's line. */
    suspend fun countUnfiled() {
        // Without a source, or when the answer is not a sessions page, the earlier count is kept.
        val api = source ?: return
        val page = (countUnfiledGot(api) as? PlaceRead<*>)?.value as? SessionsPage ?: return
        // Sessions kept out are not counted: a page of 50 with 3 kept out and a cursor gives 47
        // with more to come.
        unfiled = UnfiledCount(page.sessions.count { !it.keptOut }, page.cursor != null)
    }

    private suspend fun readSessions(cursor: String?) {
        // The route is captured so the answer can be checked against the page still open.
        val r = route ?: return
        val api = api()
        // Only a first-page read shows Loading, and only when nothing is shown.
        if (cursor == null && sessions.value == null) sessions = MemoryLoad.Loading
        val read = when {
            // A cursor means a later page, read the same way for a project or the unfiled route.
            cursor != null -> placeAttempt { moreSessionsAnswer(r, this, cursor) }
            r is ProjectsRoute.Project -> coroutineScope { sessionsPage(api, r) }
            else -> placeAttempt { api.unfiled(limit = 50) }
        }
        // Compared by identity: any go in between made a new route object, even for the same key,
        // so a late answer is dropped.
        if (route !== r) return
        when (read) {
            is PlaceRead.Got -> {
                // A later page is appended to what is shown, a first page replaces it: 50 shown
                // plus a page of 20 gives 70, with the cursor from the new page.
                val have = if (cursor != null) sessions.value.orEmpty() else emptyList()
                sessions = MemoryLoad.Loaded(have + read.got.sessions)
                sessionsCursor = read.got.cursor
                sessionsPaged = sessionsPaged || cursor != null
                sessionsFailure = null
                if (r is ProjectsRoute.Unfiled && read.got.projects.isNotEmpty()) unfiledProjects = read.got.projects
            }
            is PlaceRead.Failed -> {
                // A failure replaces the sessions only when none are shown; otherwise they stay
                // with sessionsFailure beside them.
                if (sessions.value == null) sessions = MemoryLoad.Failed(read.error)
                sessionsFailure = read.error
            }
        }
    }

    /** The next page of sessions, for the open project or the unfiled ones. */
    suspend fun moreSessions() {
        // Without a cursor there is nothing more to read.
        val cursor = sessionsCursor ?: return
        busyWith("more-sessions") {
            unfiledWalking = route is ProjectsRoute.Unfiled
            // The flag drops even when the read fails or is cancelled.
            try { readSessions(cursor) } finally { unfiledWalking = false }
        }
    }

    /** The next page of what Chief knows of the open project. */
    suspend fun moreLines() {
        // Only a project page with lines and a cursor can page on.
        val r = route as? ProjectsRoute.Project ?: return
        val have = lines.value ?: return
        val cursor = have.cursor ?: return
        busyWith("more-lines") {
            // The page captured in have is extended, so lines appended meanwhile are not counted
            // twice; cursor and bounded come from the new page, seen from the first.
            when (val read = placeAttempt { api().takeaways(r.key, cursor) }) {
                is PlaceRead.Got -> if (route === r) lines = MemoryLoad.Loaded(
                    TakeawaysPage(have.lines + read.got.lines, read.got.cursor, read.got.bounded, have.seen),
                )
                is PlaceRead.Failed -> flash = ProjectsFlash(read.error.message, FlashTone.BAD)
            }
        }
    }

    /** Unfiled sessions by folder, the ones you kept out last. */
    fun unfiledGroups(sessions: List<ProjectSession>): List<UnfiledGroup> {
        // Kept-out sessions form one last group with no folder; the others group by folder in the
        // order their first session appears.
        val (kept, rest) = sessions.partition { it.keptOut }
        val groups = rest.groupBy { it.folder }.map { (folder, list) -> UnfiledGroup(folder, list) }
        // For example sessions in folders A, B, A and one kept out give groups A (2), B (1), then
        // the kept-out group.
        return if (kept.isEmpty()) groups else groups + UnfiledGroup(null, kept, keptOut = true)
    }

    // ── Filing ────────────────────────────────────────────────────────────

    /** Files one session's day, or the whole session, under [project] (null: no project). */
    suspend fun file(session: ProjectSession, project: String?, whole: Boolean) {
        // Whole files the session's scope, otherwise only the day under its reading key.
        val scope = if (whole) session.sessionScope else session.readingKey
        // The lock is the reading key either way, so filing the day and the whole session cannot
        // run at once.
        busyWith(session.readingKey) {
            // No project is keyed as "none", so filing to no project and to a project get
            // different idempotency keys.
            when (val read = placeAttempt { api().file(scope, project, keyFor(scope, project ?: "none")) }) {
                is PlaceRead.Got -> {
                    flash = ProjectWords.filed(read.got, project == null)
                    // Sessions restart from the first page, and the unfiled count and suggestions
                    // are read again.
                    readSessions(null)
                    countUnfiled()
                    readSuggestions()
                }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "It changed since this page was read, so nothing was changed.", null)
            }
        }
    }

    /** Files every session of [group] under the project [key], named [name], one at a time. */
    suspend fun fileAll(group: UnfiledGroup, key: String, name: String) {
        // Only fileable sessions are sent; none means nothing happens and no report appears.
        val rows = group.sessions.filter { it.fileable }
        if (rows.isEmpty()) return
        busyWith("file-all") {
            var filed = 0
            var same = 0
            val notFiled = mutableListOf<Pair<String, String>>()
            // Sent one after another, and a failure does not stop the rest.
            for (session in rows) {
                when (val read = placeAttempt { api().file(session.readingKey, key, keyFor(session.readingKey, key)) }) {
                    is PlaceRead.Got -> if (read.got.moved || read.got.readings.isEmpty()) filed++ else same++
                    is PlaceRead.Failed -> notFiled += ProjectDisplay.promptOf(session) to ProjectWords.fileAllWhy(read.error)
                }
            }
            // For example 5 sessions with 3 moved, 1 left as it was and 1 refused give filed 3,
            // same 1, total 5 and one line in notFiled.
            fileAllReport = FileAllReport(name, filed, same, rows.size, notFiled, 0)
            readSessions(null)
            countUnfiled()
            readSuggestions()
        }
    }

    fun dismissFileAll() { fileAllReport = null }

    // ── Reviewing projects ────────────────────────────────────────────────

    suspend fun review(project: MemoryProject, review: ProjectReview) {
        // At most 50 heads go with the review, and the same list builds the key, so the key
        // changes when the heads do.
        val heads = project.heads.take(50)
        val key = keyFor(project.id, "${review.raw}|${heads.joinToString(",")}")
        busyWith(project.id) {
            when (val read = placeAttempt { api().review(project.id, review, expectedHeads = heads, idempotencyKey = key) }) {
                is PlaceRead.Got -> {
                    // The offer holds the project as it was before the review, with its heads or
                    // null when it had none.
                    undoOffer = UndoOffer(project, heads.takeIf { it.isNotEmpty() }, UUID.randomUUID().toString())
                    flash = ProjectsFlash(
                        if (review == ProjectReview.REJECT) "Set aside as not a project." else "Added as a project.",
                        FlashTone.OK, undoOffer,
                    )
                    // Only the list is read again; suggestions and counts are not.
                    reloadList()
                }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "It changed since this page was read, so nothing was changed.", null)
            }
        }
    }

    /** Merges the open project into [into]. */
    suspend fun merge(into: MemoryProject) {
        // Only the open project can be merged.
        val project = opened ?: return
        busyWith(project.id) {
            when (val read = placeAttempt {
                api().review(project.id, ProjectReview.MERGE, into = into.id, expectedHeads = project.heads.take(50),
                    idempotencyKey = keyFor(project.id, "merge|${into.id}|${project.heads.take(50).joinToString(",")}"))
            }) {
                is PlaceRead.Got -> {
                    flash = ProjectsFlash("Merged into ${into.title}.", FlashTone.OK)
                    reloadList()
                    // After the merge the page moves to the project it went into.
                    open(into.id)
                }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "It changed since this page was read, so nothing was changed.", null)
            }
        }
    }

    /** Takes a merged project back as a project of its own. */
    suspend fun undoMerge(project: MemoryProject) = review(project, ProjectReview.TRACK)

    /** Undoes the last set aside or track the flash offers. */
    suspend fun undo() {
        val offer = undoOffer ?: return
        // Taken and cleared first, so a second tap does nothing.
        undoOffer = null
        flash = null
        // A project that was tracked before the review is tracked again; any other is set aside.
        review(offer.project, if (offer.project.isTracked) ProjectReview.TRACK else ProjectReview.REJECT)
    }

    /** Adds a project by the name typed on the Add page, then opens it. */
    suspend fun add() {
        val name = addName.trim()
        // A blank name does nothing.
        if (name.isEmpty()) return
        busyWith("add") {
            // The key is built from the trimmed name alone, so adding the same name again reuses
            // it.
            when (val read = placeAttempt { api().add(name, keyFor(null, "add|$name")) }) {
                is PlaceRead.Got -> {
                    addName = ""
                    reloadList()
                    // The new project opens only when the answer names one; the flash is set
                    // after, so opening it does not clear it.
                    read.got.project?.let { open(it.id) }
                    flash = ProjectsFlash("Added as a project. Chief organizes its context here.", FlashTone.OK)
                }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "Nothing was changed.", null)
            }
        }
    }

    /** Saves the edit form: what it is, its repositories and folders, and its name. */
    suspend fun saveAbout() {
        val project = opened ?: return
        val was = aboutWas ?: return
        val draft = aboutDraft ?: return
        // A blank description is sent as null.
        val description = draft.description.trim().ifEmpty { null }
        val repositories = ProjectWords.linesIn(draft.repositories)
        val folders = ProjectWords.linesIn(draft.folders)
        val name = draft.name.trim()
        // Filled while saveAboutAnswer runs and read once it returns; empty makes the flash say
        // only "Saved."
        val saved = mutableListOf<String>()
        busyWith(project.id) {
            val read = placeAttempt {
                // Each part is flagged by whether it differs from the snapshot; the name counts as
                // changed only when it is non-empty and differs.
                saveAboutAnswer(
                    saved, description != was.description, repositories != was.repositories, folders != was.folders,
                    description, repositories, folders, was, project, name.isNotEmpty() && name != was.name, name,
                )
            }
            when (read) {
                is PlaceRead.Got -> {
                    // The form closes only when the save landed; on failure the draft stays for
                    // another try.
                    editing = false
                    flash = ProjectsFlash(
                        if (saved.isEmpty()) "Saved." else "Saved ${ProjectWords.joined(saved)}.", FlashTone.OK,
                    )
                    reloadList()
                }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "It changed since you opened it, so nothing was changed.", null)
            }
        }
    }

    /** Adds a person the open project's work is with. */
    suspend fun addPerson(typed: String): Boolean {
        val project = opened ?: return false
        val name = typed.trim()
        // A blank name sends nothing and returns false.
        if (name.isEmpty()) return false
        return collaboratorsOf(project, project.collaborators + name)
    }

    suspend fun removePerson(person: ProjectPerson) {
        val project = opened ?: return
        // Removal is by name, so every entry with that name is dropped.
        collaboratorsOf(project, project.collaborators - person.name)
    }

    /**
     * Sends the whole new list of people with the open project's heads; true only when it landed.
     */
    private suspend fun collaboratorsOf(project: MemoryProject, people: List<String>): Boolean {
        var done = false
        busyWith(project.id) {
            when (val read = placeAttempt {
                // The key holds both the people and the heads, so a retry of the same list on the
                // same heads reuses it.
                api().review(project.id, ProjectReview.COLLABORATORS, people = people, expectedHeads = project.heads.take(50),
                    idempotencyKey = keyFor(project.id, "people|${people.joinToString(",")}|${project.heads.take(50).joinToString(",")}"))
            }) {
                is PlaceRead.Got -> { done = true; reloadList() }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "It changed since this page was read, so nothing was changed.", null)
            }
        }
        return done
    }

    // ── Suggestions ───────────────────────────────────────────────────────

    /**
     * Answers a suggestion: TRACK under [given] (or [trackLine]), ADD into [key] (or [projectKey]),
     * or DISMISS. [attachTo] is the project row that is lit once it is done.
     */
    suspend fun choose(
        suggestion: ProjectSuggestion,
        choice: SuggestionChoice,
        given: String? = null,
        key: String? = null,
        projectKey: String? = null,
        attachTo: String? = null,
        trackLine: String? = null,
    ) {
        // A TRACK name is the first given of given, trackLine and the prefill; blank falls back to
        // the suggestion's title, then it is cut to 200 characters.
        val name = if (choice == SuggestionChoice.TRACK) {
            (given ?: trackLine ?: ProjectMatch.prefill(suggestion)).trim().ifEmpty { ProjectDisplay.suggestionTitle(suggestion) }.take(200)
        } else null
        // Only ADD sends a project key.
        val project = if (choice == SuggestionChoice.ADD) key ?: projectKey else null
        // A pending choice of the same kind reuses its key, so finishing it repeats the kept
        // request instead of starting a new one.
        val idem = suggestion.pending?.takeIf { it.choice == choice }?.idempotencyKey
            ?: keyFor(suggestion.id, "${choice.raw}|$name|$project")
        busyWith(suggestion.id) {
            when (val read = placeAttempt { api().chooseSuggestion(suggestion.id, choice, name, project, null, idem) }) {
                is PlaceRead.Got -> {
                    flash = ProjectWords.suggestion(read.got, choice, suggestion.isRepository)
                    (attachTo ?: read.got.project)?.let { highlight = ProjectsHighlight.project(it) }
                    selected = selected - suggestion.id
                    reloadList()
                    readSuggestions()
                    countUnfiled()
                }
                is PlaceRead.Failed -> {
                    // Suggestions are read again first, so the refusal words can tell whether a
                    // fresh list is on screen.
                    readSuggestions()
                    flash = ProjectWords.suggestionRefusal(read.error, suggestions is MemoryLoad.Loaded)
                }
            }
        }
    }

    /** Answers every ticked suggestion the same way. */
    suspend fun chooseSelected(choice: SuggestionChoice, key: String? = null) {
        // The ticked ones are answered one after another; each choose removes its own tick.
        val chosen = suggestions.value?.suggestions.orEmpty().filter { it.id in selected }
        for (s in chosen) choose(s, choice, key = key)
    }

    /** Finishes a choice Chief kept but could not finish. */
    suspend fun finish(suggestion: ProjectSuggestion) {
        val pending = suggestion.pending ?: return
        // The kept name and project go in as given and key, so the pending key is reused.
        choose(suggestion, pending.choice, given = pending.name, key = pending.project)
    }

    suspend fun chooseCollaborator(person: CollaboratorSuggestion, choice: CollaboratorChoice, same: String? = null) {
        // Without a source this returns without a flash.
        val api = source ?: return
        busyWith(person.key) {
            when (val read = placeAttempt { chooseCollaboratorGot(api, person, choice, same) }) {
                is PlaceRead.Got -> {
                    (read.got as? String)?.let { flash = ProjectsFlash(it, FlashTone.OK) }
                    readCollaborators()
                }
                is PlaceRead.Failed -> flash = ProjectsFlash(read.error.message, FlashTone.BAD)
            }
        }
    }

    // ── What Chief knows of a project ─────────────────────────────────────

    /** Corrects or withdraws a line; true once Chief took it. */
    suspend fun reviewLine(line: TakeawayLine, action: TakeawayAction, text: String? = null): Boolean {
        // A line without an id cannot be answered.
        val id = line.lineId ?: return false
        var taken = false
        busyWith("line:$id") {
            when (val read = placeAttempt { api().reviewTakeaway(line.viewKey, id, action, text, keyFor(id, "${action.raw}|$text")) }) {
                is PlaceRead.Got -> {
                    taken = true
                    flash = ProjectWords.outcome(read.got, action)
                    // The page is read again, lines and sessions both, once the line is taken.
                    refreshOpen(reread = false)
                }
                is PlaceRead.Failed -> flash = ProjectWords.refusal(read.error, "That line changed since this page was read, so nothing was changed.", null)
            }
        }
        return taken
    }

    /** Records what changed on the open project as read. */
    suspend fun projectGotIt() {
        val r = route as? ProjectsRoute.Project ?: return
        // Each distinct view among the shown lines is sent paired with 1.
        val views = lines.value?.lines.orEmpty().map { it.viewKey }.distinct().map { it to 1 }
        // With no lines shown nothing is sent.
        if (views.isEmpty()) return
        busyWith("got-it") {
            when (val read = placeAttempt { api().markSeen(r.key, views) }) {
                is PlaceRead.Got -> refreshOpen(reread = false)
                is PlaceRead.Failed -> flash = ProjectsFlash(read.error.message, FlashTone.BAD)
            }
        }
    }

    // ── The card about you ────────────────────────────────────────────────

    /** Answers a line on your card (ADD has no line); true once Chief took it. */
    suspend fun reviewCardLine(line: CardLine?, action: TakeawayAction, text: String? = null): Boolean =
        card(line?.lineId, action, text)

    private suspend fun card(lineId: String?, action: TakeawayAction, text: String?): Boolean {
        var taken = false
        // Adding locks one key for the whole card; each existing line locks its own.
        val key = if (lineId == null) "card-add" else "card:$lineId"
        busyWith(key) {
            // A null line id keys as "null", so adding the same text again reuses the key.
            when (val read = placeAttempt { api().reviewCard(lineId, action, text, keyFor(lineId, "${action.raw}|$text")) }) {
                is PlaceRead.Got -> {
                    taken = true
                    flash = ProjectWords.cardOutcome(read.got, action)
                    readAboutYou()
                }
                is PlaceRead.Failed -> flash = ProjectsFlash(read.error.message, FlashTone.BAD)
            }
        }
        return taken
    }

    /**
     * Blank or too-long text returns false before anything is sent; what is sent is trimmed.
     */
    suspend fun addCardLine(text: String): Boolean =
        text.isNotBlank() && AboutYou.fitsLine(text.trim()) && card(null, TakeawayAction.ADD, text.trim())

    suspend fun removeCardLine(lineId: String) { card(lineId, TakeawayAction.WITHDRAW, null) }

    suspend fun editCardLine(lineId: String, text: String) { card(lineId, TakeawayAction.CORRECT, text) }

    /** Records the card as read at its version. */
    suspend fun markCardSeen() {
        // Without a read card there is no version to record.
        val version = aboutYou.value?.card?.version ?: return
        busyWith("card-seen") {
            when (val read = placeAttempt { api().aboutYouSeen(version) }) {
                is PlaceRead.Got -> readAboutYou()
                is PlaceRead.Failed -> flash = ProjectsFlash(read.error.message, FlashTone.BAD)
            }
        }
    }

    // ── The folders note ──────────────────────────────────────────────────

    suspend fun saveNote() {
        // A blank draft is sent as null.
        val typed = noteDraft.trim().ifEmpty { null }
        busyWith("note") {
            when (val read = placeAttempt { api().setFoldersNote(typed) }) {
                is PlaceRead.Got -> {
                    note = MemoryLoad.Loaded(read.got)
                    // The draft takes the stored note, empty when it is null.
                    noteDraft = read.got ?: ""
                    noteFailure = null
                    flash = ProjectsFlash("Saved.", FlashTone.OK)
                }
                is PlaceRead.Failed -> noteFailure = read.error
            }
        }
    }

    /** One idempotency key per thing and words, so a retry of the same send reuses it. */
    fun keyFor(id: String?, words: String?): String = keys.getOrPut("$id|$words") { UUID.randomUUID().toString() }

    /** Forgets everything read, for a new account or server. */
    fun reset() {
        // Raised first, so work begun before the reset lands nowhere.
        generation++
        source = null
        requested = null
        // go clears the route and every per-page field; the rest are cleared here.
        go(null)
        list = MemoryLoad.Idle
        listFailure = null
        summaries = emptyMap()
        note = MemoryLoad.Idle
        noteDraft = ""
        noteFailure = null
        suggestions = MemoryLoad.Idle
        selected = emptySet()
        collaborators = MemoryLoad.Idle
        unfiled = null
        unfiledProjects = emptyList()
        aboutYou = MemoryLoad.Idle
        aboutYouFailure = null
        busy = emptySet()
        flash = null
        highlight = null
        addName = ""
        aboutDraft = null
        aboutWas = null
        // Clearing the keys means sends after the reset take new keys.
        keys.clear()
        undoOffer = null
        // Also drops a refresh flag whose refresh will now land nowhere.
        setRefreshing(false)
    }
}
