package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.HandoffTarget
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

// Opens the sharing preferences in the browser, keeping the failure message if the handoff fails.
internal suspend fun openShareAttempt(
    uri: UriHandler,
    api: ChiefApi,
    shareFailed: MutableState<String?>,
) {
    // A success clears any earlier failure message before the browser opens; a failed handoff
    // stores its message and opens nothing.
    when (val read = placeAttempt { api.account.handoff(HandoffTarget.BROWSER, "/sharing/people/preferences") }) {
        is PlaceRead.Got -> { shareFailed.value = null; uri.openUri(read.got.url) }
        is PlaceRead.Failed -> shareFailed.value = read.error.message
    }
}
