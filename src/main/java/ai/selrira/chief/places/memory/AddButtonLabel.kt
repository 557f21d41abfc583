package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the "Add" button. */
fun AddButtonLabel(
    colors: Palette,
): @Composable RowScope.() -> Unit = {
    Text("Add", color = colors.accentText)
}
