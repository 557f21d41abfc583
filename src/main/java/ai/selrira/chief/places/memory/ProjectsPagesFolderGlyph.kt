/*
 * Passes ChiefIcon.FOLDER to Glyph; with no RowScope receiver, any composable may call it.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composable

@Composable
fun ProjectsPagesFolderGlyph() {
    Glyph(icon = ChiefIcon.FOLDER)
}
