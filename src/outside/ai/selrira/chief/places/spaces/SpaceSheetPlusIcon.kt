/*
 * Draws the plus icon at 18dp in the palette's accent tint, the colour a chosen channel's chat
 * bubble and check mark also use.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** A plus icon in the accent tint. */
class SpaceSheetPlusIcon(private val colors: Palette) {

    @Composable
    operator fun invoke() {
        ChiefIconView(
            ChiefIcon.PLUS,
            tint = colors.accentText,
            size = 18.dp,
        )
    }
}
