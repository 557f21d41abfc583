/*
 * Supplies the "Reload current history" label through ButtonText, typed as RowScope content for a
 * button slot.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val AgentFeedbackReloadHistoryButton: @Composable RowScope.() -> Unit = { ButtonText("Reload current history") }
