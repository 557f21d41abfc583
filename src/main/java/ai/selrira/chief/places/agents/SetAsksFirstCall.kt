/*
 * Switches an agent's approval mode and returns a sentence describing the mode now in force.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace

suspend fun setAsksFirstCall(api: ChiefApi, agent: AgentSummary, asksFirst: Boolean): String {
    // Keyed by agent.id; the sentence is returned only after this call completes.
    api.agentsPlace.setApproval(agent.id, asksFirst)
    return if (asksFirst) "It asks you each time before it hands out a cap."
    else "It may hand out caps within its grant."
}
