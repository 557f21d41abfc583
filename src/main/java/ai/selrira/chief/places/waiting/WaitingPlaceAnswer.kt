/*
 * Passes an answer to a waiting approval, with its chosen option when there is one, straight to
 * WaitingModel.answer, adding nothing.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.shell.PlaceCounts

/** Answering from this place; see [WaitingModel.answer]. */
internal suspend fun actWaiting(
    model: WaitingModel,
    api: ChiefApi,
    counts: PlaceCounts,
    id: String,
    action: WaitingAction,
    chosen: String?,
) {
    model.answer(api, counts, id, action, chosen)
}
