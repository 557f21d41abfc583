/*
 * Draws one line of text in the small type and the palette's secondary text colour, with no layout
 * of its own.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** A plain secondary line. */
class ObservedLine(private val text: String, private val colors: Palette) {
    @Composable
    fun Content() {
        ChiefText(text, ChiefType.small, colors.textSecondary)
    }
}
