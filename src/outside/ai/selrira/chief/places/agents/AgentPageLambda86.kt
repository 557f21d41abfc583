/*
 * Builds an emoji callback that launches model.setFace in the given scope, so it returns at once;
 * the passed state is never read or written.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun agentPageLambda86(scope: CoroutineScope, model: AgentsModel, api: ChiefApi, summary: AgentSummary, state: MutableState<*>): (String) -> Unit = { emoji ->
    scope.launch {
        model.setFace(api, summary, emoji)
    }
}
