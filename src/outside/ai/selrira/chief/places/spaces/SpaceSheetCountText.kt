/*
 * Draws a count the caller has already turned into a string, in the mono style and the palette's
 * muted text colour.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** A count, in mono, on a single line. */
class SpaceSheetCountText(
    private val count: String,
    private val colors: Palette,
) {

    @Composable
    operator fun invoke() {
        ChiefText(text = count, style = ChiefType.mono, color = colors.textMuted, maxLines = 1)
    }
}
