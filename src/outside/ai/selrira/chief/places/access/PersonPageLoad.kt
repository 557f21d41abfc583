/*
 * Suspend action, run with a coroutine scope, that loads the access model through the api it
 * holds.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import kotlinx.coroutines.CoroutineScope

internal class PersonPageLoad(
    private val model: AccessModel,
    private val api: ChiefApi,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.load(api)
    }
}
