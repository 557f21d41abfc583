package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The composition of pinned chat rows: resolve the item and show it as a draggable sidebar row.
 */
internal class PinnedChatItem(
    private val items: List<ChatModel.Placed>,
    private val chat: ChatModel,
    private val discussingIn: MutableState<KnowledgeProjectLocator?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index i comes from the lazy list and must be within items' bounds.
        val placed = items[i]
        // The row's own key serves as both its identity and its Before anchor in Pinned.
        SidebarDragRow(
            chat,
            placed.key,
            DirectorySectionKey.Pinned,
            DirectoryBefore.Before(placed.key),
            ChatRowContent(chat, placed, discussingIn),
        )
    }
}
