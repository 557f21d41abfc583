/*
 * Routes a ready-marking request through change, which receives the busy, review, problem and
 * full-access confirmation states.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonObject

// Saves the edited fields and marks the draft as ready.
private suspend fun markReady(
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
    shown: AgentSetupReview,
    fields: JsonObject,
) {
    // Every parameter passes in declared order, followed by the literal true; nothing is set here.
    change(busy, review, problem, api, fullAccessConfirmed, shown, fields, true)
}
