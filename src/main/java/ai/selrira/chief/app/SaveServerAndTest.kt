/*
 * Reconfigures the app model, then writes the applied server's origin, a message-and-success pair
 * and a cleared probing flag into Compose states the caller owns.
 */
package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefServer

import androidx.compose.runtime.MutableState

// Applies the new server, then reports whether it could be reached.
internal suspend fun saveServerAndTest(
    model: ChiefAppModel,
    next: ChiefServer,
    raw: MutableState<String?>,
    result: MutableState<Pair<String, Boolean>?>,
    probing: MutableState<Boolean>,
) {
    try {
        model.reconfigure(next)
        raw.value = model.server.origin
        result.value = when {
            // A load error takes priority; if the model ended up on a server other than next, no
            // message is shown.
            model.loadError != null -> model.loadError!! to false
            model.server != next -> null
            else -> "Reached ${next.host}." to true
        }
        model.loadError = null
    } finally {
        // Cleared even when reconfigure throws.
        probing.value = false
    }
}
