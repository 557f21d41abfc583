/*
 * Renders one answered entry as an AnsweredRow, passing whether the model's answering set holds
 * its id and the model's refused entry for that id.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingAnswered
import androidx.compose.runtime.Composable

@Composable
private fun AnsweredItem(
    answered: WaitingAnswered,
    model: WaitingModel,
    act: (String, WaitingAction, String) -> Unit,
    open: (String) -> Unit,
) {
    AnsweredRow(
        answered, model.answering.contains(answered.id),
        model.refused[answered.id], act, open,
    )
}
