package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

/** Loads a service and clears the refreshing flag once the load resolves,
 *  whichever way it resolves. A fault still propagates afterward. */
internal suspend fun loadServiceWithRefresh(service: ServiceModel, refreshing: MutableState<Boolean>) {
    // Because the reset is in finally, it also runs on cancellation, so the flag cannot stay true.
    try { service.load() } finally { refreshing.value = false }
}
