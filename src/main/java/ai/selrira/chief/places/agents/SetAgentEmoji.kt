/*
 * Sets an agent's emoji through the model's setFace, passing a null emoji through unchanged.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun setAgentEmoji(model: AgentsModel, api: ChiefApi, agent: AgentSummary, emoji: String?) =
    model.setFace(api, agent, emoji)
