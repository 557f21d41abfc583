package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/** Loads the agent's page state into the page model. */
suspend fun loadAgent(page: AgentPageModel, api: ChiefApi, summary: AgentSummary) =
    page.load(api, summary)
