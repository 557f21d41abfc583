/*
 * Draws the text Cancel in the palette's secondary text color, as the row-scoped content lambda of
 * the rename dialog's cancel button.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the rename dialog's cancel button. */
internal class CancelLabel(val colors: Palette) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Cancel", color = colors.textSecondary)
    }
}
