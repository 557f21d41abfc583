/*
 * Binds one fixed review, the scope, the API and shared state holders into a (JsonObject?) -> Unit
 * object, so a callback that gets only a JSON value still runs agentSetupReviewJsonAction with
 * full context.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Page action run with a JSON object for the given review. */
private class AgentSetupReviewJsonAction(
    private val scope: CoroutineScope,
    private val review: AgentSetupReview,
    private val applied: MutableState<List<String>>,
    private val undoChange: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val api: ChiefApi,
    private val busy: MutableState<Boolean>,
) : (JsonObject?) -> Unit {
    /**
     * The JSON value, null included, is forwarded unchecked as the last argument.
     */
    override fun invoke(value: JsonObject?) { agentSetupReviewJsonAction(scope, review, applied, undoChange, statusMessage, api, busy, value) }
}
