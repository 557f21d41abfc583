/*
 * Draws the "New discussion" menu label in the UI type style and the palette's main text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun NewDiscussionLabel(colors: Palette) {
    ChiefText("New discussion", ChiefType.ui, colors.text)
}
