/*
 * Produces the Pinned section header under the fold key "pinned", turning the pinned news cards
 * into header news through SectionNews.of.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composable

private class PinnedHeaderContent(
    private val chat: ChatModel,
    private val open: Boolean?,
    private val news: List<ChatCardValue>,
) {

    @Composable
    operator fun invoke() = SectionHeader(
        chat = chat, fold = "pinned", label = "Pinned", open = open,
        news = SectionNews.of(news),
    )
}
