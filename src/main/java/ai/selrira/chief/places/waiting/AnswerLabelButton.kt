/*
 * Shows a waiting action's label through ButtonText; being private and a RowScope extension, it is
 * reachable only from row content in this file.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AnswerLabelButton(action: WaitingAction) {
    ButtonText(text = action.label)
}
