/*
 * Renders the row that leads to all spaces; tapping it calls the supplied openPlace callback with
 * Place.SPACES, so navigation stays with the caller.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.shell.Place
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AllSpacesItem(
    private val chat: ChatModel,
    private val openPlace: (Place) -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        val onOpenAllSpacesContentDesc: () -> Unit = { openPlace(Place.SPACES) }
        AllSpacesRow(chat, onOpenAllSpacesContentDesc)
    }
}
