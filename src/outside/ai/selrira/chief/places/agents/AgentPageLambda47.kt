/*
 * Returns a function of a Composer and an Int, both ignored; its body is empty, so the flag and
 * functions passed in never take effect.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.Composer
import kotlinx.coroutines.CoroutineScope

internal fun agentPageLambda47(row: AgentRow, model: AgentsModel, pageModel: AgentPageModel, api: ChiefApi, scope: CoroutineScope, function: Function1<*, *>, function2: Function1<*, *>, function3: Function1<*, *>, z: Boolean, function4: Function1<*, *>, function5: Function1<*, *>, i: Int, i2: Int): (Composer, Int) -> Unit = { _, _ ->
}
