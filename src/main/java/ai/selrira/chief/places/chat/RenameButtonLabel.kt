/*
 * Draws a "Rename" label in the palette's accent text color. The RowScope receiver lets it sit
 * inside a button's row content.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RenameButtonLabel(colors: Palette) {
    Text("Rename", color = colors.accentText)
}
