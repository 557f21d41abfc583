/*
 * Supplies the "Forget" label through ButtonText as RowScope content for a button slot.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val AgentLearnedForgetButton: @Composable RowScope.() -> Unit = {
    ButtonText("Forget")
}
