package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.HandoffTarget
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

// Opens the built-in settings in the browser, keeping the failure message if the handoff fails.
internal suspend fun openBuiltinAttempt(
    uri: UriHandler,
    api: ChiefApi,
    failed: MutableState<String?>,
) {
    // Only a successful handoff opens a URL; a failure stores its message instead.
    when (val read = placeAttempt { api.account.handoff(HandoffTarget.BROWSER, "/advanced/built-in") }) {
        is PlaceRead.Got -> {
            // Cleared first so a later success stops showing the old message.
            failed.value = null
            uri.openUri(read.got.url)
        }
        is PlaceRead.Failed -> failed.value = read.error.message
    }
}
