/*
 * Suspend callable that, on each call, runs model.askSame with the api and person it was built
 * with and returns that result.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessAskSame
import ai.selrira.chief.client.places.AccessPerson

internal class PersonPageAskSame(
    private val model: AccessModel,
    private val api: ChiefApi,
    private val person: AccessPerson,
) : suspend () -> AccessAskSame {
    override suspend fun invoke(): AccessAskSame = model.askSame(api, person)
}
