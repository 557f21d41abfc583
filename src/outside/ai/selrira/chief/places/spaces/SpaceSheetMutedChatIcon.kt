/*
 * Draws the chat icon at 18dp in the palette's muted tint; unlike SpaceSheetChatIcon it takes no
 * chosen flag, so the tint never changes.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** A chat icon in the muted tint. */
class SpaceSheetMutedChatIcon(private val colors: Palette) {

    @Composable
    operator fun invoke() {
        ChiefIconView(
            ChiefIcon.CHAT,
            tint = colors.textMuted,
            size = 18.dp,
        )
    }
}
