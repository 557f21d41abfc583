/*
 * Returns a no-argument callback with an empty body; invoking it launches nothing and writes
 * nothing to the state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun agentPageLambda39(scope: CoroutineScope, state: MutableState<*>, pageModel: AgentPageModel, api: ChiefApi, summary: AgentSummary): () -> Unit = {
}
