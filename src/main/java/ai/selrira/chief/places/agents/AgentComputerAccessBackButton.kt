/*
 * Supplies the "‹ Back" label through ButtonText as RowScope content for a button slot.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val AgentComputerAccessBackButton: @Composable RowScope.() -> Unit = { ButtonText("‹ Back") }
