/*
 * Wakes the agent through the page model and passes the shared AgentsModel as its named model
 * argument.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

internal suspend fun standingWake(model: AgentPageModel, api: ChiefApi, summary: AgentSummary, agentsModel: AgentsModel) {
    model.wake(api, summary, model = agentsModel)
}
