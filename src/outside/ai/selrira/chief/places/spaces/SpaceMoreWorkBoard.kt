/*
 * Draws the Work board entry label for the Space's More options.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
internal fun SpaceMoreWorkBoard(colors: Palette) {
    // The wording is fixed; only its colour comes from the given palette.
    ChiefText("Work board", ChiefType.ui, colors.text)
}
