package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BrowseEntry
import ai.selrira.chief.client.places.Coverage
import ai.selrira.chief.client.places.FirstRead
import ai.selrira.chief.client.places.Forgotten
import ai.selrira.chief.client.places.MemoryViewSummary
import ai.selrira.chief.client.places.Passage
import ai.selrira.chief.client.places.Remembered
import ai.selrira.chief.client.places.WhoAnswer
import ai.selrira.chief.client.places.memory
import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.PeopleRead
import ai.selrira.chief.client.places.PersonReview
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.sync.SyncEngine
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch


/**
 * Memory: the notes Chief keeps for the user. A correction is sent as a new note attached to
 * the one it corrects; Chief keeps both, the correction first.
 */
/**
 * Holds the Memory screen's state in Compose state holders, so each change redraws its readers;
 * scope and preferences go to ProjectsModel only.
 */
class MemoryModel(scope: CoroutineScope? = null, preferences: SharedPreferences? = null) {
    /** Stale-answer gate: work begun under an older generation lands nowhere. */
    internal var generation = 0L

    /** The latest overview load; an older one that returns late lands nowhere. */
    internal var overviewRead = 0L

    private var source: MemoryApi? = null

    var sync: SyncEngine? = null

    // ── The overview's data ───────────────────────────────────────────────

    val projects = ProjectsModel(scope, preferences)

    /** The people Chief has met. */
    private val peopleState = mutableStateOf<MemoryLoad<PeopleRead>>(MemoryLoad.Idle)

    /** The people Chief has met. */
    var people: MemoryLoad<PeopleRead>
        get() = peopleState.value
        set(value) { peopleState.value = value }

    private val coverageState = mutableStateOf<MemoryLoad<Coverage>>(MemoryLoad.Idle)

    var coverage: MemoryLoad<Coverage>
        get() = coverageState.value
        set(value) { coverageState.value = value }

    /** The first read after setup. */
    private val firstReadState = mutableStateOf<MemoryLoad<FirstRead>>(MemoryLoad.Idle)

    /** The first read after setup. */
    var firstRead: MemoryLoad<FirstRead>
        get() = firstReadState.value
        set(value) { firstReadState.value = value }

    // ── Search ────────────────────────────────────────────────────────────

    /** The search words as typed. */
    private val queryState = mutableStateOf("")

    /** The search words as typed. */
    var query: String
        get() = queryState.value
        set(value) { queryState.value = value }

    /** The latest question asked. */
    private val searchedState = mutableStateOf<String?>(null)

    /** The latest question asked. */
    var searched: String?
        get() = searchedState.value
        private set(value) { searchedState.value = value }

    /** The source filter's selection, if any. */
    private val sourceFilterState = mutableStateOf<String?>(null)

    /** The source filter's selection, if any. */
    var sourceFilter: String?
        get() = sourceFilterState.value
        private set(value) { sourceFilterState.value = value }

    /** What the answers are built from; REMEMBERED by default. */
    private val searchKindState = mutableStateOf(MemorySearchKind.REMEMBERED)

    /** What the answers are built from; REMEMBERED by default. */
    var searchKind: MemorySearchKind
        get() = searchKindState.value
        private set(value) { searchKindState.value = value }

    /** The search's answers. */
    private val resultsState = mutableStateOf<MemoryLoad<List<Passage>>>(MemoryLoad.Idle)

    /** The search's answers. */
    var results: MemoryLoad<List<Passage>>
        get() = resultsState.value
        private set(value) { resultsState.value = value }

    /** The next page's cursor. */
    private val resultsCursorState = mutableStateOf<String?>(null)

    /** The next page's cursor. */
    var resultsCursor: String?
        get() = resultsCursorState.value
        private set(value) { resultsCursorState.value = value }

    /** The results came back partial. */
    private val resultsPartialState = mutableStateOf(false)

    /** The results came back partial. */
    var resultsPartial: Boolean
        get() = resultsPartialState.value
        private set(value) { resultsPartialState.value = value }

    /** A next page of results is in flight. */
    private val loadingMoreState = mutableStateOf(false)

    /** A next page of results is in flight. */
    var loadingMore: Boolean
        get() = loadingMoreState.value
        private set(value) { loadingMoreState.value = value }

    // ── Routing ───────────────────────────────────────────────────────────

    /** The open sub-screen. */
    private val routeState = mutableStateOf<MemoryRoute?>(null)

    /** The open sub-screen. */
    var route: MemoryRoute?
        get() = routeState.value
        set(value) { routeState.value = value }

    val shared = SharedModel()

    // ── Reading ───────────────────────────────────────────────────────────

    /** The note being read. */
    private val readingState = mutableStateOf<MemoryLoad<MemoryReading>>(MemoryLoad.Idle)

    /** The note being read. */
    var reading: MemoryLoad<MemoryReading>
        get() = readingState.value
        private set(value) { readingState.value = value }

    /** A page beyond the first is in flight. */
    private val readingMoreState = mutableStateOf(false)

    /** A page beyond the first is in flight. */
    var readingMore: Boolean
        get() = readingMoreState.value
        private set(value) { readingMoreState.value = value }

    /** One person's read. */
    private val whoState = mutableStateOf<MemoryLoad<WhoAnswer>>(MemoryLoad.Idle)

    /** One person's read. */
    var who: MemoryLoad<WhoAnswer>
        get() = whoState.value
        private set(value) { whoState.value = value }

    private val evidenceState = mutableStateOf<MemoryLoad<List<Passage>>>(MemoryLoad.Idle)

    var evidence: MemoryLoad<List<Passage>>
        get() = evidenceState.value
        private set(value) { evidenceState.value = value }

    private val personEvidenceState = mutableStateOf<MemoryLoad<List<Passage>>>(MemoryLoad.Idle)

    var personEvidence: MemoryLoad<List<Passage>>
        get() = personEvidenceState.value
        private set(value) { personEvidenceState.value = value }

    /** Where a sub-screen's back arrow lands. */
    private val returnToState = mutableStateOf<MemoryRoute?>(null)

    /** Where a sub-screen's back arrow lands. */
    var returnTo: MemoryRoute?
        get() = returnToState.value
        private set(value) { returnToState.value = value }

    /** The reader was opened from Projects. */
    private val readerInProjectsState = mutableStateOf(false)

    /** The reader was opened from Projects. */
    var readerInProjects: Boolean
        get() = readerInProjectsState.value
        private set(value) { readerInProjectsState.value = value }

    // ── Browsing ──────────────────────────────────────────────────────────

    private val browsingState = mutableStateOf<MemoryLoad<List<BrowseEntry>>>(MemoryLoad.Idle)

    var browsing: MemoryLoad<List<BrowseEntry>>
        get() = browsingState.value
        private set(value) { browsingState.value = value }

    /** The browse's next page cursor. */
    private val browseCursorState = mutableStateOf<String?>(null)

    /** The browse's next page cursor. */
    var browseCursor: String?
        get() = browseCursorState.value
        private set(value) { browseCursorState.value = value }

    /** A next browse page is in flight. */
    private val browsingMoreState = mutableStateOf(false)

    /** A next browse page is in flight. */
    var browsingMore: Boolean
        get() = browsingMoreState.value
        private set(value) { browsingMoreState.value = value }

    // ── Views ─────────────────────────────────────────────────────────────

    private val viewQueryState = mutableStateOf("")

    var viewQuery: String
        get() = viewQueryState.value
        set(value) { viewQueryState.value = value }

    private val viewListState = mutableStateOf<MemoryLoad<List<MemoryViewSummary>>>(MemoryLoad.Idle)

    var viewList: MemoryLoad<List<MemoryViewSummary>>
        get() = viewListState.value
        private set(value) { viewListState.value = value }

    /** The views' next page cursor. */
    private val viewsCursorState = mutableStateOf<String?>(null)

    /** The views' next page cursor. */
    var viewsCursor: String?
        get() = viewsCursorState.value
        private set(value) { viewsCursorState.value = value }

    /** The views' next page is in flight. */
    private val viewsMoreState = mutableStateOf(false)

    /** The views' next page is in flight. */
    var viewsMore: Boolean
        get() = viewsMoreState.value
        private set(value) { viewsMoreState.value = value }

    // ── Forgetting ────────────────────────────────────────────────────────

    /** Why — optional. */
    private val forgetReasonState = mutableStateOf("")

    /** Why — optional. */
    var forgetReason: String
        get() = forgetReasonState.value
        set(value) { forgetReasonState.value = value }

    private val forgettingState = mutableStateOf<MemoryLoad<Forgotten>>(MemoryLoad.Idle)

    var forgetting: MemoryLoad<Forgotten>
        get() = forgettingState.value
        private set(value) { forgettingState.value = value }

    // ── Remembering ───────────────────────────────────────────────────────

    /** What Chief should remember, as typed. */
    private val draftState = mutableStateOf("")

    /** What Chief should remember, as typed. */
    var draft: String
        get() = draftState.value
        set(value) { draftState.value = value }

    private val rememberingState = mutableStateOf<MemoryLoad<Remembered>>(MemoryLoad.Idle)

    var remembering: MemoryLoad<Remembered>
        get() = rememberingState.value
        private set(value) { rememberingState.value = value }

    // ── Correction ────────────────────────────────────────────────────────

    /** The correction as typed. */
    private val correctionState = mutableStateOf("")

    /** The correction as typed. */
    var correction: String
        get() = correctionState.value
        set(value) { correctionState.value = value }

    private val correctingState = mutableStateOf<MemoryLoad<Remembered>>(MemoryLoad.Idle)

    var correcting: MemoryLoad<Remembered>
        get() = correctingState.value
        private set(value) { correctingState.value = value }

    // ── Acting on people ──────────────────────────────────────────────────

    /** People whose write is in flight; a second write on them waits. */
    private val pendingState = mutableStateOf<Set<String>>(emptySet())

    /** People whose write is in flight; a second write on them waits. */
    var pending: Set<String>
        get() = pendingState.value
        set(value) { pendingState.value = value }

    /** The last action's failure (cleared by the next action). */
    private val actionFailureState = mutableStateOf<ChiefError?>(null)

    /** The last action's failure (cleared by the next action). */
    var actionFailure: ChiefError?
        get() = actionFailureState.value
        set(value) { actionFailureState.value = value }

    /** What the screen last did, so it can be told and undone. */
    private val noticeState = mutableStateOf<MemoryNotice?>(null)

    /** What the screen last did, so it can be told and undone. */
    var notice: MemoryNotice?
        get() = noticeState.value
        set(value) { noticeState.value = value }

    /** The newest-wins gate for reads. */
    private val reads = NewestReads()

    init { checkInvariant() }

    // ── Reviewing a person ────────────────────────────────────────────────

    suspend fun review(person: MemoryPerson, review: PersonReview, reversible: Boolean = true) {
        // A second write on someone already in flight is dropped without a failure, not queued.
        if (person.id in pending) return
        // Checked before the pending mark, so a rejected id never stays pending.
        if (!fits(person.id)) {
            actionFailure = ChiefError(
                ChiefError.Code.UNREADABLE,
                "This person's address is longer than Chief's tools take.",
            )
            return
        }
        // If the generation moves on while the write is out, its result lands nowhere and is
        // dropped after the finally block.
        val gate = generation
        // Set only once placeAttempt returns; a throw or a cancellation leaves it false. A
        // PlaceRead.Failed still counts as landed, so its own error wins over wentWrong.
        var landed = false
        actionFailure = null
        pending = pending + person.id
        val read = try {
            val answer = placeAttempt { api().reviewPerson(person.id, review) }
            landed = true
            answer
        } finally {
            // A finished write clears its own pending mark, whether it landed, failed,
            // or was cancelled; one that never landed reports a failure.
            if (gate == generation) {
                pending = pending - person.id
                if (!landed) actionFailure = ChiefError.wentWrong()
            }
        }
        if (gate != generation) return
        when (read) {
            is PlaceRead.Got -> {
                notice = MemoryNotice(
                    words(review, person.title),
                    if (reversible) MemoryNotice.Undo.Person(person, reverse(review)) else null,
                )
                // The reload comes before the route refresh below, so the open page takes the
                // person from the fresh list.
                reloadPeople()
            }
            is PlaceRead.Failed -> {
                actionFailure = read.error
                // A failed write keeps the open person's page as it was.
                checkInvariant(); return
            }
        }
        // Refresh the open person's page with the reloaded read, keeping the old one if they are gone.
        (route as? MemoryRoute.Person)?.let { open ->
            if (open.person.id == person.id) {
                // When the list is not loaded or no longer holds this person, the page keeps the
                // person it was opened with.
                val reloaded = (people.value as PeopleRead?)?.people?.firstOrNull { it.id == person.id }
                route = MemoryRoute.Person(reloaded ?: open.person)
            }
        }
        checkInvariant()
    }

    // ── Connecting + the overview ─────────────────────────────────────────

    fun connect(api: ChiefApi) {
        source = api.memory
        shared.connect(api)
        projects.connect(api)
    }

    /** The connected source; reaching it unconnected breaks a precondition. */
    fun api(): MemoryApi {
        // A local copy lets the nullable var be smart-cast.
        val source = source
        return source ?: run {
            // error() throws even if pre lets the false check through, so api() never returns
            // without a source.
            pre(false) { "Memory is connected before it reads" }
            error("Memory is not connected")
        }
    }

    /** Loads the overview when any of its parts has not been read yet. */
    suspend fun loadIfNeeded() {
        // One unread part reloads all three. A null first read ends Idle, so this reloads on every
        // call while the server has none.
        if (people is MemoryLoad.Idle || coverage is MemoryLoad.Idle || firstRead is MemoryLoad.Idle) load()
    }

    suspend fun load() {
        // Taken first, so an unconnected model fails before any part is marked loading.
        val api = api()
        val gate = generation
        // Each load bumps the counter; an older load that returns late neither writes a part nor
        // clears one.
        val read = ++overviewRead
        // Only parts with no value yet show loading; a reload keeps the old data on screen until
        // the new data lands.
        if (people.value == null) people = MemoryLoad.Loading
        if (coverage.value == null) coverage = MemoryLoad.Loading
        if (firstRead.value == null) firstRead = MemoryLoad.Loading
        try {
            // The three reads run side by side; each part settles on its own.
            coroutineScope { loadMemory(gate, this@MemoryModel, read, api) }
        } finally {
            // Whatever still stands loading when the newest read ends — failed or
            // cancelled — must not stay loading.
            if (gate == generation && read == overviewRead) {
                // Still active here means the scope ended on an error, which shows as Failed. A
                // cancelled load goes back to Idle, so loadIfNeeded tries it again.
                val end: MemoryLoad<Nothing> = if (coroutineContext.isActive) {
                    MemoryLoad.Failed(ChiefError.wentWrong())
                } else {
                    MemoryLoad.Idle
                }
                // Parts that landed, or that kept an older value, are left alone; only the ones
                // still marked loading take the end state.
                if (people.isLoading) people = end
                if (coverage.isLoading) coverage = end
                if (firstRead.isLoading) firstRead = end
            }
            checkInvariant()
        }
    }

    /** The last correction text sent and its key, reused while the same text is retried. */
    private var correctionKey: Pair<String, String>? = null
    private var forgetKey: Pair<String, String>? = null
    private var rememberKey: Pair<String, String>? = null
    private var viewsAsked: String? = null

    /** Opens a source's Browse route and reads its first page of entries that have a handle. */
    suspend fun browse(summary: MemorySourceSummary) {
        if (route != null) {
            leave()
        }
        val browse = MemoryRoute.Browse(summary)
        route = browse
        browsing = MemoryLoad.Loading
        pre("browsing".isNotEmpty()) { "A read needs a name." }
        val read = (reads.newest["browsing"] ?: 0) + 1
        reads.newest["browsing"] = read
        reads.checkInvariant()
        try {
            val raw = summary.sources.firstOrNull()
            // Only the first source is used; with none, or one that doesn't fit, the load fails
            // without a request.
            if (raw == null || !fits(raw)) {
                browsing = MemoryLoad.Failed(
                    ChiefError(ChiefError.Code.UNREADABLE, "Chief can't browse this source by its name."),
                )
                checkInvariant()
                return
            }
            // Asks for 20 entries with no cursor.
            val answer = placeAttempt { api().browse(raw, null, 20) }
            // The user left this Browse while it was loading.
            if (route !== browse) return
            when (answer) {
                is PlaceRead.Got -> {
                    // Entries without a handle are dropped; the cursor is kept as given.
                    browsing = MemoryLoad.Loaded(answer.got.entries.filter { it.handle != null })
                    browseCursor = answer.got.cursor
                }
                is PlaceRead.Failed -> browsing = MemoryLoad.Failed(answer.error)
            }
            checkInvariant()
        } finally {
            // The newest read must not end still loading.
            if (reads.newest["browsing"] == read && browsing is MemoryLoad.Loading) {
                browsing = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /** Sends the typed correction as a new note attached to the original being read. */
    suspend fun correct() {
        val text = correction
        if (route !is MemoryRoute.Original) return
        val handle = reading.value?.first?.handle ?: return
        // A send already loading is ignored, so a double tap sends once.
        if (!handle.startsWith("o/") || text.isBlank() || correcting.isLoading) return
        // Checked before a key or Loading state is set, so an oversize correction neither spends a
        // key nor sends anything.
        if (text.length > 20000 || handle.length > 200) {
            correcting = MemoryLoad.Failed(
                ChiefError(ChiefError.Code.INVALID_INPUT, "A correction is at most 20,000 characters."),
            )
            checkInvariant()
            return
        }
        // The key is reused only while the text is unchanged, so a retry of the same correction
        // carries the same key, and any edit gets a fresh UUID.
        val key = correctionKey?.takeIf { it.first == text }?.second ?: UUID.randomUUID().toString()
        correctionKey = text to key
        correcting = MemoryLoad.Loading
        pre("correcting".isNotEmpty()) { "A read needs a name." }
        // Each send bumps the number for "correcting"; the finally block below acts only if this
        // is still the newest.
        val read = (reads.newest["correcting"] ?: 0) + 1
        reads.newest["correcting"] = read
        reads.checkInvariant()
        try {
            val answer = placeAttempt { api().remember(text, supersedes = handle, idempotencyKey = key) }
            correcting = MemoryLoad.of(answer)
            if (answer is PlaceRead.Got) {
                // The field is cleared only if the user hasn't typed something else while the send
                // was in flight.
                if (correction == text) {
                    correction = ""
                }
                // Cleared on success, so a later correction with identical text gets a new key
                // rather than repeating this one.
                correctionKey = null
                notice = MemoryNotice("Corrected, in your words. Chief keeps both, the correction first.")
            }
            checkInvariant()
        } finally {
            // The newest read must not end still loading.
            if (reads.newest["correcting"] == read && correcting is MemoryLoad.Loading) {
                correcting = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }


    suspend fun findViews() {
        val views = route as? MemoryRoute.Views ?: return
        val typed = viewQuery.trim()
        // The limit counts the trimmed text; an over-long query fails without a call and leaves
        // viewsAsked as it was.
        if (typed.length > 8000) {
            viewList = MemoryLoad.Failed(
                ChiefError(
                    ChiefError.Code.INVALID_INPUT,
                    "Find views with at most 8,000 characters.",
                ),
            )
            checkInvariant()
            return
        }
        // Blank input asks for all views, as null.
        val query = typed.takeIf(String::isNotEmpty)
        viewsAsked = query
        viewList = MemoryLoad.Loading
        // Each start gets a higher number, so an older read finishing late cannot release the load
        // a newer read owns.
        val seq = (reads.newest["viewList"] ?: 0) + 1
        reads.newest["viewList"] = seq
        reads.checkInvariant()
        try {
            // Cleared before the call so no old cursor sits beside the new query's results.
            viewsCursor = null
            when (val received = placeAttempt { api().views(query, null, 20) }) {
                is PlaceRead.Got -> {
                    // Tab may have moved since; the answer belongs to the query typed,
                    // not the query now shown.
                    if (route === views && viewsAsked == query) {
                        viewList = MemoryLoad.Loaded(received.got.views)
                        viewsCursor = received.got.next
                        checkInvariant()
                    }
                }
                is PlaceRead.Failed -> {
                    if (route === views && viewsAsked == query) {
                        viewList = MemoryLoad.Failed(received.error)
                        checkInvariant()
                    }
                }
            }
        } finally {
            // Cancelled or thrown mid-flight: release the load rather than stall it.
            if (reads.newest["viewList"] == seq && viewList is MemoryLoad.Loading) {
                viewList = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /**
     * Forgets the shown observation: one call, and on success a notice plus a
     * return from the original with that passage already removed from the results.
     */
    suspend fun forget(): Boolean {
        val original = route as? MemoryRoute.Original ?: return false
        val first = reading.value?.first ?: return false
        val handle = first.handle ?: return false
        // The only thing this can forget is an observation.
        if (!MemoryApi.isObservation(handle) || forgetting.isLoading) return false
        val reason = forgetReason.trim()
        if (reason.length > 2000) {
            forgetting = MemoryLoad.Failed(
                ChiefError(
                    ChiefError.Code.INVALID_INPUT,
                    "Say why in at most 2,000 characters.",
                ),
            )
            checkInvariant()
            return false
        }
        // Reusing the key for the same handle makes a retry after failure send the same key as the
        // first try; another handle gets a fresh one.
        val key = forgetKey?.takeIf { it.first == handle }?.second ?: UUID.randomUUID().toString()
        forgetKey = handle to key
        forgetting = MemoryLoad.Loading
        val seq = (reads.newest["forgetting"] ?: 0) + 1
        reads.newest["forgetting"] = seq
        reads.checkInvariant()
        try {
            // An empty reason is sent as null.
            when (val written = placeAttempt { api().forget(handle, reason.ifEmpty { null }, key) }) {
                is PlaceRead.Got -> {
                    // Cleared on success, so a later forget of this handle starts with a new key.
                    forgetKey = null
                    // Only loaded results are filtered; other states are left alone.
                    results.value?.let { current ->
                        results = MemoryLoad.Loaded(current.filterNot { it.handle == handle })
                    }
                    // Still on the original, so leave it; if the route moved away, just reset.
                    if (route === original) back()
                    else forgetting = MemoryLoad.Idle
                    notice = MemoryNotice(
                        "Forgotten. It is withdrawn, not edited: Chief keeps a record that you withdrew it, and no longer answers with it.",
                    )
                    checkInvariant()
                    return true
                }
                is PlaceRead.Failed -> { forgetting = MemoryLoad.Failed(written.error); checkInvariant() }
            }
            return false
        } finally {
            if (reads.newest["forgetting"] == seq && forgetting is MemoryLoad.Loading) {
                forgetting = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /** Extend the live result set: append the next page under the same query + filter. */
    suspend fun more() {
        val query = searched ?: return
        val cursor = resultsCursor ?: return
        val resultsNow = results.value ?: return
        if (loadingMore) return
        val source = sourceFilter
        val key = "loadingMore"
        pre(key.isNotEmpty()) { "read key is empty" }
        // Tokens count up per key: the first read gets 1, the next 2, so only the latest read may
        // clear the flag.
        val token = (reads.newest[key] ?: 0) + 1
        reads.newest[key] = token
        reads.checkInvariant()
        val read = try {
            loadingMore = true
            placeAttempt { api().recall(query, source, cursor, 20) }
        } finally {
            // Runs even when the attempt throws or is cancelled, so a flag this read set is never
            // left stuck on.
            if (reads.newest[key] == token) loadingMore = false
        }
        // A changed query or cursor since the fetch drops these results.
        if (searched == query && resultsCursor == cursor) {
            when (read) {
                is PlaceRead.Got -> {
                    // Appends to the snapshot taken before the fetch: 20 shown plus 20 fetched
                    // gives 40.
                    results = MemoryLoad.Loaded(resultsNow + read.got.passages)
                    resultsCursor = read.got.cursor
                    // Once any page reports missing parts, the whole set stays marked partial.
                    resultsPartial = resultsPartial || read.got.partlyUnavailable  // ratchets
                }
                is PlaceRead.Failed -> actionFailure = read.error
            }
            checkInvariant()
        }
    }

    /** Extend the browse listing: the next page under the page's own cursor. */
    suspend fun moreOriginals() {
        val page = route as? MemoryRoute.Browse ?: return  // only the browse page offers this
        // Only the first source of the summary is browsed; with no sources there is nothing to
        // extend.
        val source = page.summary.sources.firstOrNull() ?: return
        val cursor = browseCursor ?: return
        if (cursor.length > 1000) return  // an oversized cursor is not sent
        val browsingNow = browsing.value ?: return
        if (browsingMore) return
        val key = "browsingMore"
        pre(key.isNotEmpty()) { "read key is empty" }
        val token = (reads.newest[key] ?: 0) + 1
        reads.newest[key] = token
        reads.checkInvariant()
        val read = try {
            browsingMore = true
            placeAttempt { api().browse(source, cursor, 20) }
        } finally {
            if (reads.newest[key] == token) browsingMore = false
        }
        // A changed page or cursor since the fetch drops these originals.
        if (route === page && browseCursor == cursor) {
            when (read) {
                is PlaceRead.Got -> {
                    // Only entries that can be opened are kept.
                    val more = read.got.entries.filter { it.handle != null }
                    browsing = MemoryLoad.Loaded(browsingNow + more)
                    browseCursor = read.got.cursor
                }
                is PlaceRead.Failed -> actionFailure = read.error
            }
            checkInvariant()
        }
    }



    suspend fun moreViews() {
        val views = route as? MemoryRoute.Views ?: return
        // Overlong cursors are ignored rather than sent back to the server.
        val cursor = viewsCursor?.takeIf { it.length <= 2048 } ?: return
        val have = viewList.value ?: return
        // Only one page load runs at a time; a repeat call while one is loading does nothing.
        if (viewsMore) return
        // The query is captured here so the answer can be matched against what was asked.
        val asked = viewsAsked
        val token = reads.of("viewsMore")
        val read = try {
            viewsMore = true
            placeAttempt { api().views(asked, cursor, 20) }
        } finally {
            // Only the newest request may clear the loading flag.
            if (reads.newest["viewsMore"] == token) viewsMore = false
        }
        // Drop the answer if the user moved on while it was loading.
        if (route !== views || viewsCursor != cursor || viewsAsked != asked) return
        when (read) {
            is PlaceRead.Got -> {
                val known = have.map { it.id }.toSet()
                // Views already shown keep their place, and incoming views whose id is already in
                // the list are dropped, so overlapping pages never duplicate entries.
                viewList = MemoryLoad.Loaded(have + read.got.views.filter { it.id !in known })
                viewsCursor = read.got.next
            }
            is PlaceRead.Failed -> actionFailure = read.error
        }
        checkInvariant()
    }

    suspend fun open(person: MemoryPerson) {
        if (route != null) leave()
        val opened = MemoryRoute.Person(person)
        route = opened
        who = MemoryLoad.Loading
        val token = reads.of("who")
        try {
            val title = person.title
            // Overlong, blank or "@"-prefixed titles fail here without any server call.
            if (title.length > 200 || title.startsWith("@") || title.isBlank()) {
                who = MemoryLoad.Failed(
                    ChiefError(ChiefError.Code.INVALID_INPUT, "Chief can't look up a name this long."),
                )
                checkInvariant()
                return
            }
            val read = placeAttempt { api().who(title) }
            // A later open replaces the route, so this stale answer is discarded.
            if (route !== opened) return
            who = MemoryLoad.of(read)
            checkInvariant()
        } finally {
            // Never leave the newest lookup stuck in the loading state.
            if (reads.newest["who"] == token && who is MemoryLoad.Loading) {
                who = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }


    /** Read one passage, from Memory itself or from a person's page. */
    suspend fun open(handle: String) {
        // A fresh route object per call lets the identity check after the read tell this open
        // apart from a later one, even for the same handle.
        val memoryRoute = MemoryRoute.Original(handle)
        // Coming from a person, evidence, browse or views page remembers it as the way back.
        // Moving between originals keeps the earlier way back. A shared route or no route clears
        // it.
        when (route) {
            is MemoryRoute.Person, is MemoryRoute.Evidence,
            is MemoryRoute.Browse, is MemoryRoute.Views -> returnTo = route
            is MemoryRoute.Original -> {}
            is MemoryRoute.Shared, null -> returnTo = null
        }
        route = memoryRoute
        reading = MemoryLoad.Loading
        // Number this read, so that a later one can tell it has been overtaken.
        val attempt = (reads.newest["reading"] ?: 0) + 1
        reads.newest["reading"] = attempt
        reads.checkInvariant()
        try {
            // Correction, forgetting and read-more state belong to the previous passage, so they
            // start over.
            readingMore = false
            correction = ""
            correcting = MemoryLoad.Idle
            forgetReason = ""
            forgetting = MemoryLoad.Idle
            // A bad handle fails here, before api() is ever asked.
            if (handle.length !in 3..200 || !MemoryApi.isHandle(handle)) {
                reading = MemoryLoad.Failed(ChiefError(
                    ChiefError.Code.UNREADABLE,
                    "This passage names an original this app can't open.",
                ))
                checkInvariant()
                return
            }
            val read = placeAttempt { api().show(handle) }
            // The screen may have moved on before this read came home.
            if (route !== memoryRoute) return
            reading = when (read) {
                is PlaceRead.Got -> MemoryLoad.Loaded(MemoryReading(handle, read.got))
                is PlaceRead.Failed -> MemoryLoad.Failed(read.error)
            }
            checkInvariant()
        } finally {
            // An error while reading must not strand the screen — the newest read
            // must exit Loading on every path.
            if (reads.newest["reading"] == attempt && reading is MemoryLoad.Loading) {
                reading = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /** Read the next span of the current passage, when the first did not fit. */
    suspend fun readMore() {
        // This does nothing unless a passage is loaded and has a further span.
        val memoryReading = reading.value ?: return
        val offset = memoryReading.next ?: return
        // Only one read-more runs at a time.
        if (readingMore) return
        // An offset too long to be real fails closed.
        if (offset.length > 200) {
            actionFailure = ChiefError.unreadable("chief_show")
            return
        }
        val memoryRoute = route
        // Number this read, so that a later one can tell it has been overtaken.
        val attempt = (reads.newest["readingMore"] ?: 0) + 1
        reads.newest["readingMore"] = attempt
        reads.checkInvariant()
        val read = try {
            readingMore = true
            placeAttempt { api().show(memoryReading.asked, offset) }
        } finally {
            // Clear the hold only if no newer read has begun since.
            if (reads.newest["readingMore"] == attempt) readingMore = false
        }
        // The screen may have gone away, or the reading changed, while the
        // read was out.
        if (route !== memoryRoute
            || reading.value?.next != offset) return
        when (read) {
            // Append the new span to the passage.
            is PlaceRead.Got -> reading = MemoryLoad.Loaded(memoryReading.appending(read.got))
            // A failed read says so, and the passage still shows.
            is PlaceRead.Failed -> actionFailure = read.error
        }
        checkInvariant()
    }


    /**
     * Sends the draft to be remembered. One idempotency key per distinct draft text:
     * retrying the same text reuses its key; editing the draft and sending again
     * gets a new key. On success the draft clears and a plain warm line appears.
     */
    suspend fun remember() {
        val text = draft
        if (text.isBlank() || remembering.isLoading) return
        // Checked before any key is stored or a read is issued, so a rejected draft leaves both
        // untouched.
        if (text.length > 20000) {
            remembering = MemoryLoad.Failed(
                ChiefError(ChiefError.Code.INVALID_INPUT, "Chief remembers at most 20,000 characters at a time."),
            )
            checkInvariant()
            return
        }
        // A retry of unchanged text reuses its key, so a send that may already have landed is not
        // stored twice; any edit gets a fresh UUID.
        val key = rememberKey?.takeIf { it.first == text }?.second ?: UUID.randomUUID().toString()
        rememberKey = text to key
        remembering = MemoryLoad.Loading
        // A later send takes a newer epoch; the finally block then leaves its loading state alone.
        val epoch = reads.of("remembering")
        try {
            val outcome = placeAttempt {
                api().remember(text = text, idempotencyKey = key)
            }
            remembering = MemoryLoad.of(outcome)
            if (outcome is PlaceRead.Got) {
                // The draft may have been edited while the call was in flight; only the text
                // actually sent is cleared.
                if (draft == text) draft = ""
                // Dropped after success so the same words sent later count as a new memory.
                rememberKey = null
                notice = MemoryNotice("Remembered, in your words.")
                // What is kept now counts in the overview, so it is read again.
                load()
            }
            checkInvariant()
        } finally {
            // A read that is still the newest must not stay loading forever.
            if (reads.newest["remembering"] == epoch && remembering is MemoryLoad.Loading) {
                remembering = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /**
     * Search: a blank query clears the search; otherwise the exact words search
     * the originals, or any other kind recalls by meaning. A result only lands if
     * the search, filter and kind are still the ones it was made for.
     */
    suspend fun search() {
        val text = query.trim()
        if (text.isEmpty()) {
            clearSearch()
            return
        }
        if (route != null) leave()
        searched = text
        // Reset before the length check so an old cursor or partial flag never carries over to a
        // new query.
        resultsCursor = null
        resultsPartial = false
        if (text.length > 4000) {
            results = MemoryLoad.Failed(
                ChiefError(ChiefError.Code.INVALID_INPUT, "A search is at most 4,000 characters."),
            )
            checkInvariant()
            return
        }
        results = MemoryLoad.Loading
        val epoch = reads.of("results")
        try {
            // Captured before the call so the check after it can detect a filter or kind changed
            // meanwhile.
            val filter = sourceFilter
            val kind = searchKind
            when (kind) {
                MemorySearchKind.ORIGINALS -> {
                    val outcome = placeAttempt {
                        api().searchOriginals(query = text, source = filter, limit = 20)
                    }
                    // A stale answer is dropped rather than shown under a different search.
                    if (searched == text && sourceFilter == filter && searchKind == kind) {
                        results = when (outcome) {
                            is PlaceRead.Got -> MemoryLoad.Loaded(outcome.got.passages)
                            is PlaceRead.Failed -> MemoryLoad.Failed(outcome.error)
                        }
                        checkInvariant()
                    }
                }
                else -> {
                    val outcome = placeAttempt {
                        api().recall(query = text, source = filter, cursor = null, limit = 20)
                    }
                    if (searched == text && sourceFilter == filter && searchKind == kind) {
                        when (outcome) {
                            is PlaceRead.Got -> {
                                results = MemoryLoad.Loaded(outcome.got.passages)
                                // Only recall pages; the originals branch leaves the cursor null.
                                resultsCursor = outcome.got.cursor
                                resultsPartial = outcome.got.partlyUnavailable
                            }
                            is PlaceRead.Failed -> results = MemoryLoad.Failed(outcome.error)
                        }
                        checkInvariant()
                    }
                }
            }
        } finally {
            // A read that is still the newest must not stay loading forever.
            if (reads.newest["results"] == epoch && results is MemoryLoad.Loading) {
                results = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }


    suspend fun why(project: MemoryProject) {
        if (route != null) leave()
        val key = MemoryRoute.Evidence(project)
        route = key
        evidence = MemoryLoad.Loading
        // Taken after the pane is set to Loading. A later why() takes a newer token, and this call
        // may then no longer settle the pane.
        val token = reads.of("evidence")
        try {
            if (!fits(project.id)) {
                evidence = MemoryLoad.Failed(
                    ChiefError(
                        ChiefError.Code.UNREADABLE,
                        "This project's name is longer than Chief's tools take.",
                    ),
                )
                checkInvariant()
                return
            }
            val inside = placeAttempt { api().projectEvidence(project.id) }
            // Compares by identity, so a later why() for the same project, or any navigation away,
            // makes this result stale and it is dropped.
            if (route !== key) return
            evidence = MemoryLoad.of(inside)
            checkInvariant()
        } finally {
            // Only the newest read may settle a pane it left loading.
            if (reads.newest["evidence"] == token && evidence is MemoryLoad.Loading) {
                evidence = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    suspend fun whyPerson() {
        val key = route as? MemoryRoute.Person ?: return
        // One person-evidence read at a time. A second call while loading does nothing.
        if (personEvidence.isLoading) return
        val address = key.person.id
        // Checked before the pane goes to Loading, so an oversized address fails without taking a
        // read token.
        if (!fits(address)) {
            personEvidence = MemoryLoad.Failed(
                ChiefError(
                    ChiefError.Code.UNREADABLE,
                    "This person's address is longer than Chief's tools take.",
                ),
            )
            checkInvariant()
            return
        }
        personEvidence = MemoryLoad.Loading
        val token = reads.of("personEvidence")
        try {
            val inside = placeAttempt { api().personEvidence(address) }
            // Dropped if the person route was left or replaced while the read ran. Identity
            // comparison treats a reopened route as a different one.
            if (route !== key) return
            personEvidence = MemoryLoad.of(inside)
            checkInvariant()
        } finally {
            // Only the newest read may settle a pane it left loading.
            if (reads.newest["personEvidence"] == token && personEvidence is MemoryLoad.Loading) {
                personEvidence = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }



    // — The people on the screen —

    /** Each id once, removed ones gone. */
    val visiblePeople: List<MemoryPerson>
        get()
        {
            val read = people.value ?: return emptyList()
            // Duplicate ids keep their first entry.
            return read.people
                .distinctBy { it.id }
                .filter { !it.isRemoved }
                // Close first, then by activity, then by name.
                .sortedWith(ThenByTitleComparator(ThenByActivityComparator(CloseFirstComparator()), String.CASE_INSENSITIVE_ORDER))
        }

    /** The ones the backend reported itself capable of. */
    val sources: List<MemorySourceSummary>
        get() = MemorySources.summaries(coverage.value, firstRead.value)

    /** What could not be read, in words. */
    val gaps: List<MemoryGap>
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
    fun openProjects(route: ProjectsRoute?)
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
        leave()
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
        fun <T> settled(old: MemoryLoad<T>, new: MemoryLoad<T>): MemoryLoad<T> =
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
