/*
 * Hands setting an agent's face emoji to AgentsModel.setFace, with the API client and summary.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun setFaceAction(model: AgentsModel, api: ChiefApi, summary: AgentSummary, emoji: String) {
    model.setFace(api, summary, emoji)
}
