/*
 * Draws fixed menu text in UI type with the palette's text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** Menu label for renaming a discussion. */
@Composable
fun RenameDiscussionLabel(colors: Palette) {
    // The trailing ellipsis is part of the literal label text.
    ChiefText("Rename discussion…", ChiefType.ui, colors.text)
}
