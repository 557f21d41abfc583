/*
 * Shows the given waiting action's label through ButtonText; as a private RowScope extension it
 * serves only rows in this file.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.FoldButton(action: WaitingAction) {
    ButtonText(text = action.label)
}
