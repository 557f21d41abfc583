/*
 * Hands ButtonText the fixed label "Cancel"; the RowScope receiver restricts it to row content.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MemoryPlaceCancelButton() {
    ButtonText(text = "Cancel")
}
