/*
 * Holds the Compose state for browsing memories others have granted: the granted list, the sources
 * and search results of one opened cap, and a paged reading of one original. Each suspend loader
 * records a token in `reads` under its own key before calling the `SharedApi` set by `connect`.
 * Its finally block turns a still-Loading state into a failure only when that token is still the
 * newest. Results are written only if `open`, the search or the reading shown still match what was
 * asked. `checkInvariant` ties what is read to an open cap and results to a search.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.GrantedCap
import ai.selrira.chief.client.places.SharedApi
import ai.selrira.chief.client.places.SharedRecall
import ai.selrira.chief.client.places.shared
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The shared memories screen: what others granted, what is read, and what was found. */
class SharedModel {
    /**
     * Null until `connect`; `api()` throws while it is null, so `connect` must come before any
     * loader.
     */
    private var source: SharedApi? = null

    var granted: MemoryLoad<List<GrantedCap>> by mutableStateOf(MemoryLoad.Idle)
        private set

    /** The memory a writer granted that this one has opened, or null at the list. */
    var open: GrantedCap? by mutableStateOf(null)
        private set
    var sources: MemoryLoad<List<String>> by mutableStateOf(MemoryLoad.Idle)
        private set

    var query: String by mutableStateOf("")
    /** What the visible results were shown for, the following command paged against. */
    var searched: String? by mutableStateOf(null)
        private set
    var recall: MemoryLoad<SharedRecall> by mutableStateOf(MemoryLoad.Idle)
        private set
    var recallingMore: Boolean by mutableStateOf(false)
        private set

    /** An original read in full. */
    var reading: MemoryLoad<SharedReading> by mutableStateOf(MemoryLoad.Idle)
        private set
    /** The handle on screen, held apart from [reading] so that asking for a reading
     *  cannot lose the handle of the reading asked for. */
    var readingHandle: String? by mutableStateOf(null)
        private set
    var readingMore: Boolean by mutableStateOf(false)
        private set

    /** A failure asking for more, kept apart from what was already shown. */
    var moreFailure: ChiefError? by mutableStateOf(null)
        private set

    /**
     * Each key ("granted", "sources", "reading", "recall" and the two paging keys) gets its own
     * token, so only the latest call for a key repairs that key's state.
     */
    private val reads = NewestReads()

    init {
        checkInvariant()
    }

    fun connect(api: ChiefApi) { source = api.shared }

    suspend fun load() {
        // A list already shown stays visible during a reload; only an empty state becomes Loading.
        if (granted.value == null) granted = MemoryLoad.Loading
        val token = reads.of("granted")
        try {
            val settled = placeAttempt { api().granted() }
            granted = MemoryModel.settled(granted, MemoryLoad.of(settled))
        } finally {
            // If the call ends without settling, for instance by an exception, the newest load
            // still leaves a failure instead of a lasting spinner.
            if (reads.newest["granted"] == token && granted is MemoryLoad.Loading) {
                granted = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
        checkInvariant()
    }

    suspend fun openCap(cap: GrantedCap) {
        pre(cap.readsHere) { "a memory cap read here" }
        open = cap
        // Search and reading belong to the previous cap, so they are cleared before the new cap's
        // sources load.
        clearSearch()
        closeOriginal()
        sources = MemoryLoad.Loading
        val token = reads.of("sources")
        try {
            checkInvariant()
            val settled = placeAttempt { api().sources(cap.capId) }
            if (open === cap) {   // a stale listing never overwrites another cap's
                sources = MemoryLoad.of(settled)
                checkInvariant()
            }
        } finally {
            if (reads.newest["sources"] == token && sources is MemoryLoad.Loading) {
                sources = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    suspend fun openOriginal(handle: String) {
        // A handle must be 1 to 200 characters long.
        pre(handle.isNotEmpty() && handle.length <= 200) { "an original, by its handle" }
        val cap = open ?: return
        // The handle is set before the request so that `readingHandle == handle` can later tell
        // whether another original was opened meanwhile.
        readingHandle = handle
        reading = MemoryLoad.Loading
        val token = reads.of("reading")
        try {
            readingMore = false
            moreFailure = null
            checkInvariant()
            val settled = placeAttempt { api().show(cap.capId, handle) }
            if (open === cap && readingHandle == handle) {
                // A page that is not found still loads, with empty text; only a missing value
                // becomes a failure.
                reading = when (val page = settled.value) {
                    null -> MemoryLoad.Failed(settled.failure!!)   // its reason survives
                    else -> MemoryLoad.Loaded(
                        SharedReading(
                            handle,
                            found = page.found,
                            text = if (page.found) page.text else "",
                            next = page.next,
                        ),
                    )
                }
                checkInvariant()
            }
        } finally {
            if (reads.newest["reading"] == token && reading is MemoryLoad.Loading) {
                reading = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    suspend fun readMore() {
        val cap = open ?: return
        val shown = reading.value as SharedReading? ?: return
        val next = shown.next ?: return
        // Blocks overlapping page requests. `openOriginal` resets the flag, and the token check
        // then stops an older request from clearing the flag of a newer one.
        if (readingMore) return
        val token = reads.of("readingMore")
        val settled = try {
            readingMore = true
            placeAttempt { api().show(cap.capId, shown.handle, next) }
        } finally {
            if (reads.newest["readingMore"] == token) readingMore = false
        }
        // Identity comparison drops the page if the reading was replaced or already extended while
        // this request ran.
        if (open === cap && reading.value === shown) {
            val page = settled.value
            when {
                page == null -> moreFailure = settled.failure
                // A rest no longer shared is a failure, not a blank.
                !page.found -> moreFailure = ChiefError(
                    ChiefError.Code.NOT_FOUND,
                    "The rest of it is no longer shared with you.",
                )
                else -> reading = MemoryLoad.Loaded(shown.appending(page))
            }
            checkInvariant()
        }
    }

    suspend fun moreResults() {
        val cap = open ?: return
        val shown = searched ?: return
        val previous = recall.value as SharedRecall? ?: return
        val next = previous.next ?: return
        // A cursor over 500 characters is not sent, and nothing changes.
        if (next.length > 500) return
        if (recallingMore) return
        val token = reads.of("recallingMore")
        val settled = try {
            recallingMore = true
            placeAttempt { api().recall(cap.capId, shown, next) }
        } finally {
            if (reads.newest["recallingMore"] == token) recallingMore = false
        }
        // The page is appended only to the same cap, query and result object it continued from, so
        // a new search is never mixed with an old one.
        if (open === cap && searched == shown && recall.value === previous) {
            when (val more = settled.value) {
                null -> moreFailure = settled.failure
                else -> recall = MemoryLoad.Loaded(
                    SharedRecall(
                        previous.handles + more.handles,
                        previous.passages + more.passages,
                        previous.sources + more.sources,
                        previous.skipped + more.skipped,
                        more.next,
                    ),
                )
            }
            // Paging failures go to `moreFailure`, so results already shown stay visible.
            checkInvariant()
        }
    }

    /** Searches the open memory for the trimmed query. */
    suspend fun search() {
        val cap = open ?: return
        // Surrounding spaces do not count. A blank query clears the search instead of sending it.
        val asked = query.trim()
        if (asked.isEmpty()) {
            clearSearch()
            return
        }
        // For example, a 2,500-character query records its first 2,000 characters as `searched`
        // and fails locally with INVALID_INPUT without a request. The non-null `searched` keeps
        // the "results belong to a search" invariant.
        if (asked.length > 2000) {
            searched = asked.take(2000)
            recall = MemoryLoad.Failed(
                ChiefError(ChiefError.Code.INVALID_INPUT, "Search with at most 2,000 characters."),
            )
            checkInvariant()
            return
        }
        searched = asked
        recall = MemoryLoad.Loading
        val token = reads.of("recall")
        try {
            moreFailure = null
            checkInvariant()
            val settled = placeAttempt { api().recall(cap.capId, asked) }
            // The result is dropped if the cap changed or a different query was searched
            // meanwhile.
            if (open === cap && searched == asked) {
                recall = MemoryLoad.of(settled)
                checkInvariant()
            }
        } finally {
            if (reads.newest["recall"] == token && recall is MemoryLoad.Loading) {
                recall = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /**
     * Fails the precondition, and throws if that check returns.
     */
    private fun api(): SharedApi = source ?: run {
        pre(false) { "Shared with you is connected before it reads" }
        error("Shared with you is not connected")
    }

    /** Clears the search and every result and failure it produced. */
    fun clearSearch() {
        query = ""
        searched = null
        recall = MemoryLoad.Idle
        // Clearing the flag while a page request runs is harmless: its result is dropped because
        // `recall` no longer matches.
        recallingMore = false
        moreFailure = null
        checkInvariant()
    }

    /** One room out, or none. Returns whether it stepped back. */
    fun back(): Boolean {
        // Steps back from the innermost view: an open original first, then the open cap. At the
        // list it returns false.
        val handled = when {
            readingHandle != null -> { closeOriginal(); true }
            open != null -> {
                // The reading was closed in the branch above, so `clearSearch`'s invariant check
                // sees nothing left under a closed cap.
                open = null
                sources = MemoryLoad.Idle
                clearSearch()
                true
            }
            else -> false
        }
        checkInvariant()
        return handled
    }

    /** Forgets the connection and everything read through it. */
    fun reset() {
        source = null
        granted = MemoryLoad.Idle
        // The reading is closed before `open` becomes null, because `clearSearch` checks the
        // invariant last. That check would fail if a reading handle outlived the cap.
        closeOriginal()
        open = null
        sources = MemoryLoad.Idle
        clearSearch()
    }

    /**
     * Calls no invariant check, so callers can finish clearing the cap first.
     */
    private fun closeOriginal() {
        readingHandle = null
        reading = MemoryLoad.Idle
        readingMore = false
        moreFailure = null
    }

    private fun checkInvariant() {
        invariant(open?.readsHere ?: true) { "only a memory cap read here opens" }
        // With no cap open, sources must be Idle and no search or original may remain.
        invariant(open != null || sources is MemoryLoad.Idle && searched == null && readingHandle == null) {
            "what is read belongs to an open cap"
        }
        invariant(searched != null || recall is MemoryLoad.Idle) { "results belong to a search" }
        // A loaded reading's handle must be the handle on screen. Loading or failed readings have
        // no value and pass.
        invariant(reading.value == null || (reading.value as SharedReading?)?.handle == readingHandle) {
            "a reading is of the original open"
        }
        invariant(readingHandle != null || reading is MemoryLoad.Idle) { "a reading needs an original open" }
    }
}
