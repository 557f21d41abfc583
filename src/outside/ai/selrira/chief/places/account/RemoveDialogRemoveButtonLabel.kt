/*
 * Draws the Remove label for the remove dialog in the palette's danger colour.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class RemoveDialogRemoveButtonLabel(private val colors: Palette) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Remove", color = colors.danger)
    }
}
