/*
 * Sends a one-key "publicWeb" change through changeReview, using the page's shared busy, review,
 * problem and confirmation states. The value requested is the opposite of the enabled flag the
 * object was built with.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Flips the review's public web setting. */
internal class SetEnabledChange(
    private val shown: AgentSetupReview,
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val review: MutableState<AgentSetupReview?>,
    private val problem: MutableState<String?>,
    private val api: ChiefApi,
    private val fullAccessConfirmed: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // With enabled = true the body is {"publicWeb": false}; with enabled = false it is
        // {"publicWeb": true}.
        changeReview(
            busy, review, problem, api, fullAccessConfirmed, shown,
            JsonObject(mapOf("publicWeb" to JsonPrimitive(!enabled))),
        )
    }
}
