/*
 * Sets or clears an agent's face through the agents API, then returns the words to show: the
 * initials line for null, else the trimmed face.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setAgentFace

/** Save the agent's face — `null` clears it back to initials. */
internal suspend fun saveFace(api: ChiefApi, agent: AgentSummary, face: String?): String {
    api.agentsPlace.setAgentFace(agent.id, face)
    return if (face == null) "${agent.name} shows its initials again."
    else "${agent.name}'s face is ${face.trim()}."
}
