/*
 * Lazy-list item for the Spaces section header, placed inside a SidebarDragRow whose owner key is
 * the Spaces section, the same key the header itself is given.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal class ChatListPageItem13(
    private val chat: ChatModel,
    private val open: Boolean?,
    private val news: List<SectionNews>,
    private val chooseNew: (String) -> Unit
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke(item: LazyItemScope) {
        SidebarDragRow(
            dnd = chat,
            after = null,
            owner = ai.selrira.chief.client.places.DirectorySectionKey.Spaces,
            before = ai.selrira.chief.client.places.DirectoryBefore.Sorted,
            content = {
                SectionHeader(
                    store = chat,
                    sec = "spaces",
                    title = "Spaces",
                    open = open,
                    news = SectionNews.of(news),
                    owner = ai.selrira.chief.client.places.DirectorySectionKey.Spaces,
                    add = NewWords.Id.SPACE to chooseNew
                )
            }
        )
    }
}
