/*
 * Lazy-list item that renders SpaceTagFilters for the given chat model and chip list, passing both
 * through unchanged.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal class ChatListPageItem14(
    private val chat: ChatModel,
    private val chips: List<String>
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke(item: LazyItemScope) {
        SpaceTagFilters(chat, chips)

    }
}
