/*
 * Lazy-list item that shows the line "No spaces tagged <tag>." in small type, using the palette's
 * secondary text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal class ChatListPageItem15(
    private val tag: String,
    private val colors: ai.selrira.chief.theme.Palette
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke(item: LazyItemScope) {
        val text: String = "No spaces tagged ${tag}."
        ai.selrira.chief.theme.ChiefText(
            text = text,
            style = ai.selrira.chief.theme.ChiefType.small,
            color = colors.textSecondary,
            modifier = Modifier.padding(
                    horizontal = (Tokens.Space.S3 + 12.dp),
                    vertical = Tokens.Space.S2
                ),
        )
    }
}
