/*
 * Suspend action holding a person and a level string that, when run, passes both with its api to
 * model.setEveryLevel and returns once that call finishes.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessPerson
import kotlinx.coroutines.CoroutineScope

internal class PersonPageSetEveryLevel(
    private val model: AccessModel,
    private val api: ChiefApi,
    private val person: AccessPerson,
    private val level: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.setEveryLevel(api, person, level)
    }
}
