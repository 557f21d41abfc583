/*
 * Renders one cleared entry as a ClearedRow, passing whether the model's answering set holds its
 * id and the model's refused entry for that id.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingCleared
import androidx.compose.runtime.Composable

@Composable
private fun ClearedItem(
    cleared: WaitingCleared,
    model: WaitingModel,
    act: (String, WaitingAction, String) -> Unit,
    open: (String) -> Unit,
) {
    ClearedRow(
        cleared, model.answering.contains(cleared.id),
        model.refused[cleared.id], act, open,
    )
}
