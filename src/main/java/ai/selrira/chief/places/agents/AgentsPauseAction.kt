/*
 * Launches model.pauseAll on the given scope and returns at once; until is passed through
 * unchanged and may be null.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun pauseAll(scope: CoroutineScope, model: AgentsModel, api: ChiefApi, until: Instant?) {
    scope.launch { model.pauseAll(api, until) }
}
