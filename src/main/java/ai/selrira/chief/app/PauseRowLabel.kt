/*
 * Draws one pause row's label in the UI type style, coloured with the palette's text colour.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
private fun PauseRowLabel(
    label: String,
    colors: Palette,
) {
    ChiefText(label, type = ChiefType.ui, color = colors.text)
}
