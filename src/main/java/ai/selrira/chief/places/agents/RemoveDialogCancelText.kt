/*
 * Shows the fixed Cancel label in the secondary text colour, for a button's row content.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RemoveDialogCancelText(colors: Palette) {
    Text("Cancel", color = colors.textSecondary)
}
