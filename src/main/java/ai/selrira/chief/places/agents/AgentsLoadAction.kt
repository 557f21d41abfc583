/*
 * Launches model.load(api) on the given scope and returns at once, without awaiting the load.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun load(scope: CoroutineScope, model: AgentsModel, api: ChiefApi) { scope.launch { model.load(api) } }
