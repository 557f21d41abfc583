package ai.selrira.chief.places.chat

import ai.selrira.chief.shell.Place
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The "All spaces" row of the list: opens the Spaces place.
 */
internal class ChatListAllSpacesItem(
    private val chat: ChatModel,
    private val openPlace: (Place) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        AllSpacesRow(chat) {
            // The row's action always opens Place.SPACES; how that place is shown is left to
            // openPlace.
            openPlace(Place.SPACES)
        }
    }
}
