package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the "Cancel" button. */
fun CancelButtonLabel(
    colors: Palette,
): @Composable RowScope.() -> Unit = {
    Text("Cancel", color = colors.textSecondary)
}
