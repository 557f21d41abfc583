package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import java.util.UUID

internal class MemoryModel {
    /** The handle being forgotten and its key, reused when the same handle is tried again. */
    var forgetKey: Pair<String, String>? = null

    /** The query the latest views read was started for; null when none was typed. */
    var viewsAsked: String? = null

    /** Newest sequence number per read, so only the latest read may release its load. */
    val reads = NewestReads()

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
}
