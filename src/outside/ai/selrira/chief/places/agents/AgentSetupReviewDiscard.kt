/*
 * Wraps discard, passing the model, the busy, review and problem states, the API and the shown
 * review straight through.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

private suspend fun discardReview(
    model: AgentsModel,
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    shown: AgentSetupReview,
) {
    // The arguments keep the parameter order, and this wrapper sets no state itself.
    discard(model, busy, review, problem, api, shown)
}
