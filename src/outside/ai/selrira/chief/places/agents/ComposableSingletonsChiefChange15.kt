/*
 * Draws CloudLead as leading content; it takes no input from its caller.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange15: @Composable () -> Unit = {
    CloudLead()
}
