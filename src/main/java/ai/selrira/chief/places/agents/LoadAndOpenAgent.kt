package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/**
 * Loads the agents, clears the moved-on note, then opens [agent].
 */
internal suspend fun loadAndOpenAgent(model: AgentsModel, api: ChiefApi, agent: String) {
    // Steps run in sequence: the load finishes before the moved-on note is cleared and the agent
    // is opened.
    model.load(api); model.movedOn(null); model.open(agent)
}
