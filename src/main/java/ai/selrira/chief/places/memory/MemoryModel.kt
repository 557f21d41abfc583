package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BrowseEntry
import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.sync.SyncEngine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.UUID

/**
 * Memory: the notes Chief keeps for the user. A correction is sent as a new note attached to
 * the one it corrects; Chief keeps both, the correction first.
 */
class MemoryModel(
    var sync: SyncEngine? = null,
) {
    var source: MemoryApi? = null

    /**
     * The lambda reads source each time it runs, so a source set later is still seen.
     */
    val projects: ProjectsModel = ProjectsModel(sync = sync, sameLedger = { source == null })

    /** The last correction text sent and its key, reused while the same text is retried. */
    private var correctionKey: Pair<String, String>? = null
    private var forgetKey: Pair<String, String>? = null
    private var rememberKey: Pair<String, String>? = null
    private var generation: Long = 0
    private var overviewRead: Long = 0
    private var viewsAsked: String? = null

    var people: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var coverage: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var firstRead: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var query: String by mutableStateOf("")
    var searched: String? by mutableStateOf<String?>(null)
    var sourceFilter: String? by mutableStateOf<String?>(null)
    var searchKind: MemorySearchKind? by mutableStateOf<MemorySearchKind?>(null)
    var results: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var resultsCursor: String? by mutableStateOf<String?>(null)
    var resultsPartial: Boolean by mutableStateOf(false)
    var loadingMore: Boolean by mutableStateOf(false)
    var route: MemoryRoute? by mutableStateOf<MemoryRoute?>(null)

    val shared: SharedModel = SharedModel()

    var reading: MemoryLoad<MemoryReading> by mutableStateOf<MemoryLoad<MemoryReading>>(MemoryLoad.Idle)
    var readingMore: Boolean by mutableStateOf(false)
    var who: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var evidence: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var personEvidence: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var returnTo: MemoryRoute? by mutableStateOf<MemoryRoute?>(null)
    var readerInProjects: Boolean by mutableStateOf(false)
    var browsing: MemoryLoad<List<BrowseEntry>> by mutableStateOf<MemoryLoad<List<BrowseEntry>>>(MemoryLoad.Idle)
    var browseCursor: String? by mutableStateOf<String?>(null)
    var browsingMore: Boolean by mutableStateOf(false)
    var viewQuery: String by mutableStateOf("")
    var viewList: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var viewsCursor: String? by mutableStateOf<String?>(null)
    var viewsMore: Boolean by mutableStateOf(false)
    var forgetReason: String by mutableStateOf("")
    var forgetting: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var draft: String by mutableStateOf("")
    var remembering: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var correction: String by mutableStateOf("")
    var correcting: MemoryLoad<*> by mutableStateOf<MemoryLoad<*>>(MemoryLoad.Idle)
    var pending: Set<String> by mutableStateOf(emptySet<String>())
    var actionFailure: ChiefError? by mutableStateOf<ChiefError?>(null)
    var notice: MemoryNotice? by mutableStateOf<MemoryNotice?>(null)

    /** Numbers each read per name, so only the newest one may settle its load. */
    private val reads = NewestReads()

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
            val answer = placeAttempt { api().remember(text, appendTo = handle, key = key) }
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
}
