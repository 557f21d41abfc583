/*
 * Pauses or resumes an agent by its reference and returns a sentence naming its handle.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace

suspend fun setPausedCall(paused: Boolean, api: ChiefApi, agent: AgentSummary): String {
    val placeRef = agent.reference
    // Uses the agent's reference rather than its id; true pauses and false resumes.
    if (paused) api.agentsPlace.pause(placeRef) else api.agentsPlace.resume(placeRef)
    return if (paused) "${agent.handle} is paused. What it was asked to do waits until you resume it."
    else "${agent.handle} is running again."
}
