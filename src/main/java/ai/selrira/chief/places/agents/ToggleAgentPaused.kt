/*
 * Flips an agent's paused state by passing the opposite of the caller's isPaused value to the page
 * model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/**
 * Toggles the paused state of the agent.
 */
suspend fun toggleAgentPaused(
    page: AgentPageModel,
    isPaused: Boolean,
    api: ChiefApi,
    agent: AgentSummary,
    agentsModel: AgentsModel,
) {
    // Reads no stored state, so the outcome rests only on the isPaused argument: true is sent as
    // false, false as true.
    page.setPaused(!isPaused, api, agent, agentsModel)
}
