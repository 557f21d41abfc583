/*
 * One menu entry: a required non-empty title, danger and enabled flags, and a callback.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

class MenuAction(
    val title: String,
    val danger: Boolean = false,
    val enabled: Boolean = true,
    val perform: () -> Unit,
) {
    init {
        pre(title.isNotEmpty()) { "an action says what it does" }
    }
}
