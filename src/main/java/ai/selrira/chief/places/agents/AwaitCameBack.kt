package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/** Lets the page catch up once the user has come back to it. */
internal suspend fun awaitCameBack(
    page: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model: AgentsModel,
) {
    // This only delegates to the page model and suspends until cameBack returns.
    page.cameBack(api, summary, model)
}
