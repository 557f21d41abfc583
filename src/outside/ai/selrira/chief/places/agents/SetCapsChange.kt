/*
 * Packages a caps edit as a suspend callable. Invoking it hands changeReview the shared busy,
 * review, problem and confirmation states, plus a JSON object whose only key is "caps".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Sends the given capability rows as the review's "caps" change. */
internal class SetCapsChange(
    private val shown: AgentSetupReview,
    private val rows: List<JsonElement>,
    private val busy: MutableState<Boolean>,
    private val review: MutableState<AgentSetupReview?>,
    private val problem: MutableState<String?>,
    private val api: ChiefApi,
    private val fullAccessConfirmed: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The rows are sent as given inside a JsonArray, so an empty list yields {"caps": []}
        // rather than leaving the key out.
        changeReview(busy, review, problem, api, fullAccessConfirmed, shown, JsonObject(mapOf("caps" to JsonArray(rows))))
    }
}
