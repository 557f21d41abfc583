/*
 * Saves a reading change for an agent through the page model, then opens any page the save
 * returns, and calls done only when the page's notice reports success.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentReading
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ReadingWords

internal suspend fun chooseReadingPaneSave(
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    change: AgentReadingChange,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    // The message names the agent's handle and the lowercased wording for the SOME mode, whatever
    // the change holds.
    val next = page.setReading(
        api,
        agent,
        model,
        "${agent.handle} reads ${ReadingWords.mode(AgentReading.Mode.SOME).lowercase()} of yours now.",
        change,
    )
    next?.let(openPage)
    // A null notice, or one that is not ok, leaves done uncalled.
    page.notice?.let { if (it.ok) done() }
}
