/*
 * Shows the caller's action label in the palette's danger colour, inside a button's row content.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RemoveDialogDangerText(action: String, colors: Palette) {
    Text(action, color = colors.danger)
}
