/*
 * Draws fixed menu text in the shared UI type style.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** Menu label for archiving a discussion. */
@Composable
fun ArchiveDiscussionLabel(colors: Palette) {
    // Uses the palette's text color, not the danger color the delete-group label uses.
    ChiefText("Archive discussion", ChiefType.ui, colors.text)
}
