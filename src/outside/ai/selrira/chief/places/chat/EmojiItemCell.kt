/*
 * Draws one emoji reaction cell in a lazy grid. It looks up the choice at the index and marks it
 * active when its emoji equals the message's selected reaction.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** A single cell: the shared [ReactionCell], dismissing the sheet on tap. */
private class EmojiItemCell(
    val items: List<ChatEmojiChoice>,
    val actions: ChatMessageActions,
    val dismiss: () -> Unit,
    val react: (emoji: String) -> Unit,
) : @Composable LazyGridItemScope.(
        index: Int
    ) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Indexing throws if the grid's item count exceeds this list's size.
        val choice = items[index]
        val active = choice.emoji == actions.selectedReaction
        ReactionCell(
            emoji = choice.emoji,
            label = ThreadReaction.actionLabel(choice.label, choice.emoji, actions.selectedReaction),
            active = active,
            onClick = remember(dismiss, react, choice) {
                EmojiReactionClick(dismiss, react, choice)
            },
        )
    }
}
