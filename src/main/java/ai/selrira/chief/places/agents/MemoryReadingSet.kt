package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentSummary

/** Apply one reading change, opening the page it returns, if any. */
internal suspend fun memoryReadingSet(
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    words: String,
    wanted: AgentReadingChange,
    openPage: (String) -> Unit,
) {
    val s = page.setReading(api, agent, model, words, wanted)
    // A null result means there is no page to open, so nothing is opened.
    if (s != null) openPage(s)
}
