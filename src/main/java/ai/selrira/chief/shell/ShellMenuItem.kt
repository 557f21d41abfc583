package ai.selrira.chief.shell

import ai.selrira.chief.contract.pre

/**
 * One thing in the account menu.
 */
class ShellMenuItem(
    val title: String,
    val destructive: Boolean = false,
    val perform: () -> Unit,
) {
    init {
        // Only an empty title fails; one of just spaces passes.
        pre(title.isNotEmpty()) { "a menu item says what it does" }
    }

    /** Every item but a destructive one reads as primary. */
    val primary: Boolean get() = !destructive
}
