/*
 * Stops one run by passing it, the API client, the summary and the AgentsModel to
 * AgentPageModel.stop.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentSummary

internal suspend fun stopRun(page: AgentPageModel, run: AgentRun, api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
    page.stop(run, api, summary, model)
}
