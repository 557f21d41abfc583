/*
 * A "Cancel" text button that leaves merge mode by clearing the shared merging flag.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun MergeCancelButton(
    merging: MutableState<Boolean>,
    colors: Palette,
) {
    TextButton(
        onClick = remember { { merging.value = false } },
    ) {
        Text("Cancel", color = colors.textSecondary)
    }
}
