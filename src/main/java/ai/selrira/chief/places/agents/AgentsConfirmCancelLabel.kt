/*
 * Shows a confirm step's Cancel label as plain text in the palette's secondary text colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AgentsConfirmCancelLabel(colors: Palette) {
    Text("Cancel", color = colors.textSecondary)
}
