package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Reads Sharing… while the share is in progress, Share otherwise. */
@Composable
internal fun RowScope.ChatShareMemoryShareLabel(memory: ChatShareMemory) {
    // Only the sharing flag decides; shared does not change this label.
    ButtonText(if (memory.sharing) "Sharing…" else "Share")
}
