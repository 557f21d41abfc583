package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryWaiting
import ai.selrira.chief.client.places.WaitingAction
import androidx.compose.ui.platform.UriHandler

/** Performs the action and, when the answer carries a link, opens it. */
private class PerformWaitingAction(
    private val chat: ChatModel,
    private val place: DirectoryWaiting,
    private val action: WaitingAction,
    private val browser: UriHandler,
) {
    suspend operator fun invoke() {
        // A null answer means the action brings no link, so nothing is opened and no notice is
        // set.
        val url = chat.act(place, action) ?: return
        try {
            // Runs only after act has returned, so a failed open never undoes the action itself.
            browser.openUri(url)
        } catch (absent: IllegalArgumentException) {
            // No app on the device can open the link.
            chat.setNotice("This phone has no browser to open that page.")
        }
    }
}
