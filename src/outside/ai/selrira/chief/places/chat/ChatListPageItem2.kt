/*
 * Lazy-list item for the "Waiting on you" section header, built from a ChatWaitingShown summary.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal class ChatListPageItem2(
    private val chat: ChatModel,
    private val open: Boolean?,
    private val waiting: ChatWaitingShown
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke(item: LazyItemScope) {
        SectionHeader(
            store = chat,
            sec = "waiting",
            title = "Waiting on you",
            open = open,
            count = if (waiting.known && waiting.count > 0) waiting.count else null,
            truncated = waiting.truncated,
            offline = waiting.stale
        )
    }
}
