/*
 * Shows the caller's action word as label text in the palette's danger colour, so it stands apart
 * from Cancel.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AgentsConfirmDangerLabel(action: String, colors: Palette) {
    Text(action, color = colors.danger)
}
