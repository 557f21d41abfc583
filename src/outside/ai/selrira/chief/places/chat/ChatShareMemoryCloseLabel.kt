/*
 * Gives the memory share's close button its text, drawn inside a row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Reads Done once shared, Cancel before. */
@Composable
internal fun RowScope.ChatShareMemoryCloseLabel(memory: ChatShareMemory) {
    // Any non-null shared value counts as shared, whatever it holds.
    ButtonText(if (memory.shared != null) "Done" else "Cancel")
}
