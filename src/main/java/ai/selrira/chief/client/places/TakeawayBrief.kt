package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * A count of waiting lines, never negative, and the newest one's date when there is one.
 */
class TakeawayBrief(
    val lines: Int,
    val newestOn: String?,
) {
    init {
        // Zero is allowed; only a negative count fails.
        pre(lines >= 0) { "a count is not negative" }
    }
}
