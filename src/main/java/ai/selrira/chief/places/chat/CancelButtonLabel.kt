/*
 * Draws a "Cancel" label in the secondary text color. The RowScope receiver means it can only be
 * called inside a row, such as a button's content.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelButtonLabel(colors: Palette) {
    Text("Cancel", color = colors.textSecondary)
}
