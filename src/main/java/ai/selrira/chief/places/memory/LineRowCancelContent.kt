/*
 * Shows a "Cancel" label in the palette's secondary text colour, callable only within a RowScope.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.LineRowCancelContent(colors: Palette) {
    Text("Cancel", color = colors.textSecondary)
}
