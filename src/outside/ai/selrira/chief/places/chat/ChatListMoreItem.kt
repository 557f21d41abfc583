/*
 * Holds one section's folded conversations and draws that section's More row through MoreRow,
 * passing its wire key, folded count and more flag.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.DirectorySectionKey
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * A section's "More" row, labelled with the section's name in lower case.
 */
internal class ChatListMoreItem(
    private val chat: ChatModel,
    private val section: DirectorySectionKey,
    private val folded: List<ConversationRow>,
    private val more: Boolean,
    private val name: String,
) {
    /**
     * The count is folded.size, so an empty list shows 0, and the label is name lower-cased, so a
     * name of Team gives team.
     */
    @Composable
    fun LazyItemScope.Content() = MoreRow(chat, section.wire, folded.size, more, name.lowercase())
}
