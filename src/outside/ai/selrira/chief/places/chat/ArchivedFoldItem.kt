/*
 * Draws the collapsible Archived fold row in the chat list and toggles that fold's open state on
 * the chat model.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ArchivedFoldItem(
    private val away: List<*>,
    private val earlier: List<*>,
    private val open: Boolean,
    private val chat: ChatModel,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // The count adds both lists' sizes, so 2 away plus 3 earlier shows 5; the click passes
        // !open, which inverts the state this item was built with.
        FoldRow(
            icon = ChiefIcon.FOLDER,
            label = "Archived",
            count = away.size + earlier.size,
            open = open,
        ) { chat.setOpen(ChatModel.Fold.Archived, !open) }
    }
}
