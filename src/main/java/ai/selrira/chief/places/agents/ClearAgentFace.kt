/*
 * Clears an agent's face by calling the model's setFace with null.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun clearAgentFace(model: AgentsModel, api: ChiefApi, agent: AgentSummary) =
    model.setFace(api, agent, null)
