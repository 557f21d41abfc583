/*
 * Reorders arguments for fill: the shown review comes first here but is passed last, after the
 * unchanged state holders and API.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

/** Fills in the shown review. */
private suspend fun fillAgentSetupReview(
    shown: AgentSetupReview,
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
) {
    fill(busy, review, problem, api, fullAccessConfirmed, shown)
}
