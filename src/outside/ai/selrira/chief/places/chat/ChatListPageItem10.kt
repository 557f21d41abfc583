/*
 * Lazy-list item for one directory group, wrapping ChatListPageItem10Content in a SidebarDragRow
 * and forwarding all constructor values to it unchanged.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal class ChatListPageItem10(
    private val chat: ChatModel,
    private val group: ai.selrira.chief.client.places.DirectoryGroup,
    private val open: Boolean,
    private val news: List<SectionNews>,
    private val order: List<String?>,
    private val narrowed: Boolean
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke(item: LazyItemScope) {
        // Owner comes from group.groupId, so each group has its own section key; after is null and
        // before is fixed to Sorted.
        SidebarDragRow(
            dnd = chat,
            after = null,
            owner = ai.selrira.chief.client.places.DirectorySectionKey.Group(group.groupId),
            before = ai.selrira.chief.client.places.DirectoryBefore.Sorted,
            content = { ChatListPageItem10Content(chat, group, open, news, order, narrowed) },
        )
    }
}
