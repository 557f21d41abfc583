package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/**
 * A row with a fix attached. Both the reason and the fix's title must be
 * given, so nothing tappable appears without saying why.
 */
class RowFix(
    val reason: String,
    val title: String,
    val perform: () -> Unit,
) {
    init {
        // Empty strings fail at construction, before any row is shown.
        pre(reason.isNotEmpty() && title.isNotEmpty()) { "a reason and its fix" }
    }
}
