/*
 * Draws the Cancel label for the remove dialog in the palette's ordinary text colour.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class RemoveDialogCancelButtonLabel(private val colors: Palette) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancel", color = colors.text)
    }
}
