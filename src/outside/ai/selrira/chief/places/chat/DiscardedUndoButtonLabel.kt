/*
 * Draws the fixed text "Undo" in the strong UI style, colored with the accent text color of the
 * palette given at construction, as a row's content.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class DiscardedUndoButtonLabel(
    private val colors: Palette,
) {

    @Composable
    operator fun invoke(it: RowScope) {
        ChiefText(
            text = "Undo",
            style = ChiefType.uiStrong,
            color = colors.accentText,
        )
    }
}
