/*
 * Hands ButtonText the fixed label "Try again"; the RowScope receiver limits it to row content.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MemoryMapTryAgainButton() {
    ButtonText(text = "Try again")
}
