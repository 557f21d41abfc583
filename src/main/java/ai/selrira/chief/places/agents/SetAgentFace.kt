/*
 * Passes the given face, which may be null, to the model's setFace for the agent.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun setAgentFace(model: AgentsModel, api: ChiefApi, agent: AgentSummary, face: String?) =
    model.setFace(api, agent, face)
