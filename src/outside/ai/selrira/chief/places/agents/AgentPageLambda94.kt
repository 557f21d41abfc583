/*
 * Returns a no-argument callback with an empty body; invoking it touches neither the browser nor
 * either model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import kotlinx.coroutines.CoroutineScope

internal fun agentPageLambda94(browser: SetupBrowser, scope: CoroutineScope, pageModel: AgentPageModel, api: ChiefApi, summary: AgentSummary, model: AgentsModel): () -> Unit = {
}
