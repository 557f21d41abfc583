/*
 * Renders an emoji group's name as a small heading for a lazy grid item, coloured with the
 * palette's muted text colour.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** A muted group heading shown above the group's emoji. */
private class EmojiGroupLabel(
    val group: ChatEmojiGroup,
    val colors: Palette,
) : @Composable LazyGridItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        // Only the group's name is drawn, with the theme's small text style.
        ChiefText(
            text = group.name,
            style = ChiefType.small,
            color = colors.textMuted,
        )
    }
}
