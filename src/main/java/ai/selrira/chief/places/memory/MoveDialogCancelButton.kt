/*
 * Renders the dialog's Cancel text button, which calls the given close callback when pressed and
 * shows its label in secondary text color.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MoveDialogCancelButton(
    private val close: () -> Unit,
    private val colors: Palette,
) {
    @Composable
    operator fun invoke() {
        TextButton(close) {
            Text("Cancel", color = colors.textSecondary)
        }
    }
}
