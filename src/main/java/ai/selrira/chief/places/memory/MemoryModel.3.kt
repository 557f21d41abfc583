package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

class MemoryModel {
    // Newest request token per read key; a finishing read clears its busy flag only if still newest.
    @JvmField
    val reads: NewestReads = NewestReads()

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

}
