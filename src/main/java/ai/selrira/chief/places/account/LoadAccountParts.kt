/*
 * Starts every account-page load as a concurrent child of the given scope before awaiting any of
 * them, then stores each result on the model in a fixed order.
 */
package ai.selrira.chief.places.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun AccountModel.loadAccountParts(scope: CoroutineScope) {
    val engine = sync
    if (engine != null) {
        val chief = chiefApiProvider?.invoke()
        // Sync runs alongside the page load; its result is not awaited.
        if (chief != null) scope.async { AccountModelPull(engine, chief) }
    }
    val profile = scope.async { AccountModel.read { api.me() } }
    val linked = scope.async { loadDevices() }
    val located = scope.async { loadFindMe() }
    val learned = scope.async { loadLearning() }
    val codeShown = scope.async { loadCode() }
    val inviting = scope.async { AccountModel.read { api.peopleMayAdd() } }
    // A failed load rethrows at its await, leaving the fields below it unchanged.
    me = profile.await()
    devices = linked.await()
    findMe = located.await()
    learning = learned.await()
    showsCode = codeShown.await()
    mayAdd = inviting.await()
}
