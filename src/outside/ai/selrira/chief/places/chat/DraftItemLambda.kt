/*
 * Captures the ten display values and callbacks of one recovered draft so that its composable can
 * be built from them later.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composable

// Recomposes the draft item with the captured arguments.
private class DraftItemLambda(
    private val title: String,
    private val subtitle: String,
    private val preview: String,
    private val timestamp: String,
    private val threadId: String?,
    private val complete: Boolean,
    private val hasAttachments: Boolean,
    private val onOpen: () -> Unit,
    private val onRestore: () -> Unit,
    private val onDiscard: () -> Unit,
) {
    /**
     * Passes every captured value to recoveredDraftItem unchanged and in constructor order.
     */
    val content: @Composable () -> Unit = {
        recoveredDraftItem(title, subtitle, preview, timestamp, threadId, complete, hasAttachments, onOpen, onRestore, onDiscard)
    }
}
