/*
 * Supplies the "Discard draft" label through ButtonText, typed as RowScope content for a button
 * slot.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val AgentFeedbackDiscardDraftButton: @Composable RowScope.() -> Unit = {
    ButtonText("Discard draft")
}
