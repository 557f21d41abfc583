/*
 * Saves one edited part of a review: the edit kind picks the JSON key, and the replacement is sent
 * to agentSetupReviewPageChange with compilation before save.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private suspend fun saveEditAction(
    changed: Editing,
    kind: Edit,
    replacement: JsonElement,
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
) {
    // The base review comes from the Editing value, not from the review state holder.
    val current = changed.review
    agentSetupReviewPageChange(
        busy = busy,
        review = review,
        problem = problem,
        api = api,
        fullAccessConfirmed = fullAccessConfirmed,
        current = current,
        patchJson = JsonObject(mapOf(kind.part to replacement)),
        compileBeforeSave = true,
    )
}
