package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.PeopleRead
import ai.selrira.chief.client.places.PersonReview
import ai.selrira.chief.client.places.memory
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.sync.SyncEngine

import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the Memory screen's state in Compose state holders, so each change redraws its readers;
 * scope and preferences go to ProjectsModel only.
 */
class MemoryModel(scope: CoroutineScope? = null, preferences: SharedPreferences? = null) {
    /** Stale-answer gate: work begun under an older generation lands nowhere. */
    private var generation = 0L

    /** The latest overview load; an older one that returns late lands nowhere. */
    private var overviewRead = 0L

    private var source: MemoryApi? = null

    var sync: SyncEngine? = null

    // ── The overview's data ───────────────────────────────────────────────

    val projects = ProjectsModel(scope, preferences)

    /** The people Chief has met. */
    private val peopleState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    /** The people Chief has met. */
    var people: MemoryLoad
        get() = peopleState.value
        set(value) { peopleState.value = value }

    private val coverageState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var coverage: MemoryLoad
        get() = coverageState.value
        set(value) { coverageState.value = value }

    /** The first read after setup. */
    private val firstReadState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    /** The first read after setup. */
    var firstRead: MemoryLoad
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
    private val searchedState = mutableStateOf<MemoryQuery?>(null)

    /** The latest question asked. */
    var searched: MemoryQuery?
        get() = searchedState.value
        private set(value) { searchedState.value = value }

    /** The source filter's selection, if any. */
    private val sourceFilterState = mutableStateOf<MemorySearchSource?>(null)

    /** The source filter's selection, if any. */
    var sourceFilter: MemorySearchSource?
        get() = sourceFilterState.value
        private set(value) { sourceFilterState.value = value }

    /** What the answers are built from; REMEMBERED by default. */
    private val searchKindState = mutableStateOf(MemorySearchKind.REMEMBERED)

    /** What the answers are built from; REMEMBERED by default. */
    var searchKind: MemorySearchKind
        get() = searchKindState.value
        private set(value) { searchKindState.value = value }

    /** The search's answers. */
    private val resultsState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    /** The search's answers. */
    var results: MemoryLoad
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
    private val readingState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    /** The note being read. */
    var reading: MemoryLoad
        get() = readingState.value
        private set(value) { readingState.value = value }

    /** A page beyond the first is in flight. */
    private val readingMoreState = mutableStateOf(false)

    /** A page beyond the first is in flight. */
    var readingMore: Boolean
        get() = readingMoreState.value
        private set(value) { readingMoreState.value = value }

    /** One person's read. */
    private val whoState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    /** One person's read. */
    var who: MemoryLoad
        get() = whoState.value
        private set(value) { whoState.value = value }

    private val evidenceState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var evidence: MemoryLoad
        get() = evidenceState.value
        private set(value) { evidenceState.value = value }

    private val personEvidenceState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var personEvidence: MemoryLoad
        get() = personEvidenceState.value
        private set(value) { personEvidenceState.value = value }

    /** Where a sub-screen's back arrow lands. */
    private val returnToState = mutableStateOf<ViewReturn?>(null)

    /** Where a sub-screen's back arrow lands. */
    var returnTo: ViewReturn?
        get() = returnToState.value
        private set(value) { returnToState.value = value }

    /** The reader was opened from Projects. */
    private val readerInProjectsState = mutableStateOf(false)

    /** The reader was opened from Projects. */
    var readerInProjects: Boolean
        get() = readerInProjectsState.value
        private set(value) { readerInProjectsState.value = value }

    // ── Browsing ──────────────────────────────────────────────────────────

    private val browsingState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var browsing: MemoryLoad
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
        private set(value) { viewQueryState.value = value }

    private val viewListState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var viewList: MemoryLoad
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

    private val forgettingState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var forgetting: MemoryLoad
        get() = forgettingState.value
        private set(value) { forgettingState.value = value }

    // ── Remembering ───────────────────────────────────────────────────────

    /** What Chief should remember, as typed. */
    private val draftState = mutableStateOf("")

    /** What Chief should remember, as typed. */
    var draft: String
        get() = draftState.value
        set(value) { draftState.value = value }

    private val rememberingState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var remembering: MemoryLoad
        get() = rememberingState.value
        private set(value) { rememberingState.value = value }

    // ── Correction ────────────────────────────────────────────────────────

    /** The correction as typed. */
    private val correctionState = mutableStateOf("")

    /** The correction as typed. */
    var correction: String
        get() = correctionState.value
        set(value) { correctionState.value = value }

    private val correctingState = mutableStateOf<MemoryLoad>(MemoryLoad.Idle)

    var correcting: MemoryLoad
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

    suspend fun review(person: MemoryPerson, review: PersonReview, reversible: Boolean) {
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
            // The three reads run side by side. getOrThrow makes one failure cancel the others and
            // rethrow out of this scope.
            coroutineScope {
                launch {
                    val next = MemoryLoad.Loaded(api.getPeople().getOrThrow())
                    if (gate == generation && read == overviewRead) people = next
                }
                launch {
                    val next = MemoryLoad.Loaded(api.getMemoryCoverage().getOrThrow())
                    if (gate == generation && read == overviewRead) coverage = next
                }
                launch {
                    // No first read yet maps to Idle, not to an empty Loaded.
                    val next = api.getMemoryFirstRead().getOrThrow()?.let { MemoryLoad.Loaded(it) } ?: MemoryLoad.Idle
                    if (gate == generation && read == overviewRead) firstRead = next
                }
            }
        } finally {
            // Whatever still stands loading when the newest read ends — failed or
            // cancelled — must not stay loading.
            if (gate == generation && read == overviewRead) {
                // Still active here means the scope ended on an error, which shows as Failed. A
                // cancelled load goes back to Idle, so loadIfNeeded tries it again.
                val end: MemoryLoad = if (coroutineContext.isActive) {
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
}
