/*
 * Bundles a place action's title, optional icon, button kind (primary by default) and the callback
 * run when it is performed.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefIcon

/** An action offered on a place. */
class PlaceAction(
    val title: String,
    val icon: ChiefIcon? = null,
    val kind: ButtonKind = ButtonKind.PRIMARY,
    val perform: () -> Unit,
) {
    /**
     * An empty title fails this precondition when the action is built.
     */
    init { pre(title.isNotEmpty()) { "an action says what it does" } }
}
