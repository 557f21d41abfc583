/*
 * Returns a no-argument callback with an empty body; invoking it launches nothing and leaves the
 * page model alone.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import kotlinx.coroutines.CoroutineScope

internal fun agentPageLambda12(scope: CoroutineScope, model: AgentPageModel, api: ChiefApi, summary: AgentSummary, function: Function1<*, *>): () -> Unit = {
}
