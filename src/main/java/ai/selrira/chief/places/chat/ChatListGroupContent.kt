/*
 * Draws a chat-list directory group's header from its open state, combined news and its position
 * within the supplied order.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

import androidx.compose.runtime.Composable

internal class ChatListGroupContent(
    private val chat: ChatModel,
    private val group: DirectoryGroup,
    private val open: Boolean,
    private val news: List<FoldNews>,
    private val order: List<String>,
    private val narrowed: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Narrowed mode passes null for open; an empty order leaves both edge flags false.
        GroupHeader(
            chat,
            group,
            if (narrowed) null else open,
            SectionNews.Companion.of(news),
            order.firstOrNull() == group.groupId,
            order.lastOrNull() == group.groupId,
        )
    }
}
