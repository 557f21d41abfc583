/*
 * Draws the person icon at 18dp in the palette's secondary text tint, the same 18dp size the chat,
 * plus and check icons here use.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** A person icon in the secondary text tint. */
class SpaceSheetPersonIcon(private val colors: Palette) {

    @Composable
    operator fun invoke() {
        ChiefIconView(
            ChiefIcon.PERSON,
            tint = colors.textSecondary,
            size = 18.dp,
        )
    }
}
