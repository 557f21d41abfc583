/*
 * Launches model.resumeAll(api) on the given scope and returns at once, without waiting for it to
 * finish.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun resumeAll(scope: CoroutineScope, model: AgentsModel, api: ChiefApi) {
    scope.launch { model.resumeAll(api) }
}
