/*
 * Forwards an asks-first change to the page model's setAsksFirst, passing api, agent and model
 * through unchanged.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

internal suspend fun updateAsksFirst(
    page: AgentPageModel,
    asks: Boolean,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
) {
    page.setAsksFirst(asks, api, agent, model)
}
