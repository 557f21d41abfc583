/*
 * Flips a system agent's paused state through the model: a paused agent gets Resume, and any other
 * agent gets Pause.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey

suspend fun toggleSystemAgentPaused(
    model: AgentsModel,
    api: ChiefApi,
    key: SystemKey,
    agent: SystemAgent,
) {
    model.changeSystemAgent(api, key, agent, if (agent.paused) SystemAgentChange.Resume else SystemAgentChange.Pause)
}
