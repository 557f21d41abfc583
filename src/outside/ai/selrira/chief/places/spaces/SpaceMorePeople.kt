/*
 * Draws the People & agents entry label for the Space's More options.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
internal fun SpaceMorePeople(colors: Palette) {
    // The wording is fixed; only its colour comes from the given palette.
    ChiefText("People & agents", ChiefType.ui, colors.text)
}
