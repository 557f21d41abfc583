package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/**
 * adopt gets the agents list model as well as this page.
 */
private suspend fun adoptAgent(page: AgentPageModel, api: ChiefApi, agent: AgentSummary, model: AgentsModel) =
    page.adopt(api, agent, model)
