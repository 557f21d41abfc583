/*
 * Holds four filing counts, and construction fails through the pre check if any of them is
 * negative.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** Filing counts, none of them negative. */
class FiledCounts(
    val filed: Int,
    val yours: Int,
    val since: Int,
    val gone: Int,
) {
    init {
        pre(filed >= 0 && yours >= 0 && since >= 0 && gone >= 0) { "counts are not negative" }
    }
}
