/*
 * Packages a call to lambda44 as a function object of type (String, WaitingAction, String) ->
 * Unit, holding the callback, model, API, place counts and coroutine scope it needs, so it can
 * stand wherever an act callback is expected.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.shell.PlaceCounts
import kotlinx.coroutines.CoroutineScope

private class WaitingPlaceLambda44(
    private val function: (WaitingAction) -> Unit,
    private val model: WaitingModel,
    private val api: ChiefApi,
    private val counts: PlaceCounts,
    private val scope: CoroutineScope
) : (String, WaitingAction, String) -> Unit {
    /** Passes the captured state and the act arguments on to [lambda44]. */
    override fun invoke(cardId: String, action: WaitingAction, text: String) {
        lambda44(function, model, api, counts, scope, cardId, action, text)
    }
}
