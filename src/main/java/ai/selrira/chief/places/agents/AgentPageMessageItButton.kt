/*
 * Supplies the "Message it" label through ButtonText as RowScope content for a button slot.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val AgentPageMessageItButton: @Composable RowScope.() -> Unit = { ButtonText("Message it") }
