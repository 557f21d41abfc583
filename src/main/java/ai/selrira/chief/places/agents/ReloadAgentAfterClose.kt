package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/** Re-reads this page after the drawer is closed. */
internal suspend fun reloadAgentAfterClose(
    page: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
) {
    // This is identical to the after-back reload: a full page.load with this summary.
    page.load(api, summary)
}
