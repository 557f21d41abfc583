/*
 * Draws the fixed "Move up" menu label in UI type.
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
fun MoveUpLabel(colors: Palette) {
    ChiefText("Move up", ChiefType.ui, colors.text)
}
