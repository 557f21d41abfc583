/*
 * Draws the Projects in this Space entry label for the Space's More options.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
internal fun SpaceMoreProjects(colors: Palette) {
    // Uses the shared UI type style with the palette's text colour.
    ChiefText("Projects in this Space", ChiefType.ui, colors.text)
}
