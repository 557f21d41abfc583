/*
 * Holds two forms of a "Done" button label for a row: one drawn through the shared ButtonText, and
 * one drawn from a given palette.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

@Composable private fun RowScope.DoneButtonLabel() = ButtonText("Done")

private class DoneButtonLabel(private val colors: Palette) {
    // Draws "Done" in 16-size UI type with the palette's accent text color.
    val content: @Composable RowScope.() -> Unit = {
        ChiefText("Done", ChiefType.ui.at(16f), colors.accentText)
    }
}
