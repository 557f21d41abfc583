package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import java.util.UUID

class MemoryModel {
    /** The draft text last sent to remember, with the idempotency key used for it. */
    @JvmField
    var rememberKey: Pair<String, String>? = null

    /** The newest read issued per channel. */
    @JvmField
    val reads = NewestReads()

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
                        api().searchOriginals(query = text, thingID = filter, limit = 20)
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
                        api().recall(query = text, thingID = filter, cursor = null, limit = 20)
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
}
