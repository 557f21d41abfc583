/*
 * Saves a new capabilities list by sending agentSetupReviewPageChange a patch that replaces the
 * review's caps with the given elements, and asks for compilation before the save.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private suspend fun saveCapsAction(
    current: AgentSetupReview,
    next: List<JsonElement>,
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
) {
    agentSetupReviewPageChange(
        busy = busy,
        review = review,
        problem = problem,
        api = api,
        fullAccessConfirmed = fullAccessConfirmed,
        current = current,
        patchJson = JsonObject(mapOf("caps" to JsonArray(next))),
        compileBeforeSave = true,
    )
}
