/*
 * Composable label reading Cancel, drawn in the palette's secondary text colour, taking a RowScope
 * so it can be called from row content.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class FileAllDialogCancelText(private val colors: Palette) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Cancel", color = colors.textSecondary)
    }
}
