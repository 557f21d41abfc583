/*
 * Draws the fixed "Move down" menu label in UI type.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/**
 * Reads only the palette's text color.
 */
@Composable
fun MoveDownLabel(colors: Palette) {
    ChiefText("Move down", ChiefType.ui, colors.text)
}
