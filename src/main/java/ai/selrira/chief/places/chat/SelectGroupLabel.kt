/*
 * Renders a fixed prompt to select a group of sessions, using the ui type style and the palette's
 * text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

internal class SelectGroupLabel(
    private val colors: Palette,
) {
    @Composable
    operator fun invoke() {
        ChiefText("Select a group of sessions", ChiefType.ui, colors.text)
    }
}
