package ai.selrira.chief.places.waiting

/**
 * One page asked of the history.
 *
 * @param query the text to look up — empty is the plain back-walk
 * @param before where this page starts, or null for the first
 * @param accessBefore the access floor that [before] sits under, or null
 * @param attempt counts the retry
 */
data class HistoryRequest(
    val query: String = "",
    val before: String? = null,
    val accessBefore: String? = null,
    val attempt: Int = 0,
)
