/*
 * Draws the fixed group-rename menu text in UI type.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** Menu label for renaming a group. */
@Composable
fun RenameGroupLabel(colors: Palette) {
    // Shows only "Rename…", leaving out the object name that the discussion label includes.
    ChiefText("Rename…", ChiefType.ui, colors.text)
}
