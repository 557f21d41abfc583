package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/** Re-reads this page after the drawer steps back. */
internal suspend fun reloadAgentAfterBack(
    page: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
) {
    // This is the same page.load call as the after-close reload. Only the trigger differs.
    page.load(api, summary)
}
