/*
 * Suspend callback that asks the model for the item's guest page and opens it through the URI
 * handler.
 */
package ai.selrira.chief.places.caps

import androidx.compose.ui.platform.UriHandler

internal class GuestPageAction(
    private val model: CapsModel,
    private val item: CapItem,
    private val uri: UriHandler,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Nothing is opened when guestPage returns null.
        model.guestPage(item)?.let(uri::openUri)
    }
}
