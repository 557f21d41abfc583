/*
 * Shows a small line of text in the secondary text color when the chat list is empty, with the
 * wording supplied by emptyWords for the chat model.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class EmptyWordsItem(
    private val chat: ChatModel,
    private val colors: Palette,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // Horizontal padding is the s3 spacing token plus 12 dp, so whatever s3 is, the sides
        // always sit 12 dp further in than the top and bottom.
        ChiefText(
            text = emptyWords(chat),
            type = ChiefType.small,
            color = colors.textSecondary,
            modifier = Modifier.padding(horizontal = Tokens.Space.s3 + 12.dp,
                vertical = Tokens.Space.s3),
        )
    }
}
