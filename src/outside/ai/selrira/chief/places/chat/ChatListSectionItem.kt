package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * A section's header row, wrapped in a drag row. Its "new" action picks
 * an agent for "My Agents" and someone for every other section.
 */
internal class ChatListSectionItem(
    private val chat: ChatModel,
    private val section: DirectorySectionKey,
    private val name: String,
    private val open: Boolean?,
    private val newItems: List<ConversationRow>,
    private val chooseNew: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A header passes no index, and its drag target is always DirectoryBefore.Sorted.
        SidebarDragRow(chat, index = null, section = section, targetSpaceId = DirectoryBefore.Sorted) {
            // Only DirectorySectionKey.Agents offers a new agent; every other section falls back
            // to someone. The new rows are summarised by SectionNews.of.
            SectionHeader(
                chat,
                section.wire,
                name,
                open,
                SectionNews.of(newItems),
                section = section,
                newAction = (if (section == DirectorySectionKey.Agents) NewWords.Id.AGENT else NewWords.Id.SOMEONE) to chooseNew,
            )
        }
    }
}
