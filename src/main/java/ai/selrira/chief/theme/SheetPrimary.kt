package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/**
 * A sheet's primary button. It must carry a label that says what it does.
 */
class SheetPrimary(
    val title: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
) {
    init {
        // A disabled button still needs a title; an empty one fails here.
        pre(title.isNotEmpty()) { "a button says what it does" }
    }
}
