/*
 * Returns a function of a Composer and an Int, both ignored; its body is empty, so calling it
 * emits no UI.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.Composer
import kotlinx.coroutines.CoroutineScope

internal fun agentPageLambda34(row: AgentRow, model: AgentsModel, pageModel: AgentPageModel, api: ChiefApi, scope: CoroutineScope, function: Function1<*, *>, function2: Function1<*, *>, i: Int): (Composer, Int) -> Unit = { _, _ ->
}
