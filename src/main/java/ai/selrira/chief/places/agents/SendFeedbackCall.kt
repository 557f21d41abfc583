/*
 * Passes the feedback write straight to the agents place and returns whatever sendFeedback
 * returns.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentFeedbackWrite
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.sendFeedback

suspend fun sendFeedbackCall(api: ChiefApi, write: AgentFeedbackWrite) =
    api.agentsPlace.sendFeedback(write)
