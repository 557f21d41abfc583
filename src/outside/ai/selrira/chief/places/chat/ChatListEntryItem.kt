/*
 * Wraps one conversation row so the list can draw it as a lazy item through EntryRow.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * A single conversation row of the list.
 */
internal class ChatListEntryItem(
    private val chat: ChatModel,
    private val row: ConversationRow,
) {
    /**
     * Passes inList = true for every row this item draws.
     */
    @Composable
    fun LazyItemScope.Content() = EntryRow(chat, row, inList = true)
}
