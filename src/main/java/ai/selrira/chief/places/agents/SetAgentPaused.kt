/*
 * Returns a suspend block that calls page.setPaused with false, forwarding the API, agent and
 * agents model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import kotlinx.coroutines.CoroutineScope

internal fun setAgentPaused(page: AgentPageModel, api: ChiefApi, agent: AgentSummary, model: AgentsModel): suspend CoroutineScope.() -> Unit = {
    page.setPaused(false, api, agent, model)
}
