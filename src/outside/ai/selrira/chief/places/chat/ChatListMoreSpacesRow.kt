package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The "More" row at the end of the spaces group.
 */
internal class ChatListMoreSpacesRow(
    private val chat: ChatModel,
    private val folded: List<ConversationRow>,
    private val more: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() = MoreRow(chat, "spaces", folded.size, more, "spaces")
}
