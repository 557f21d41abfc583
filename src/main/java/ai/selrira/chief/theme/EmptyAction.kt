package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/**
 * The one button: its title names what it does.
 */
class EmptyAction(val title: String, val kind: ButtonKind = ButtonKind.PRIMARY,
                  val icon: ChiefIcon? = null, val perform: () -> Unit) {
    /**
     * Precondition: the title must not be empty, so no button is wordless.
     */
    init { pre(title.isNotEmpty()) { "a button says what it does" } }
}
