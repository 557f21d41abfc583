/*
 * Reloads by id: of the shown review, only shown.id reaches refresh, so its other fields play no
 * part in this call.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

/** Reloads the shown review. */
private suspend fun refreshAgentSetupReview(
    shown: AgentSetupReview,
    review: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    busy: MutableState<Boolean>,
    fullAccessConfirmed: MutableState<Boolean>,
) {
    // The state holders and API keep their parameter order when passed on.
    refresh(review, problem, api, busy, fullAccessConfirmed, shown.id)
}
