/*
 * Shows a waiting action's label through ButtonText; as a RowScope extension it is callable only
 * inside a row's content.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AnswerButton(action: WaitingAction) {
    ButtonText(text = action.label)
}
