package ai.selrira.chief.places.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, ends the selection if it still belongs to this message.
 */
private class SelectionDisposer(
    val selection: ChatSelection,
    val actions: ChatMessageActions,
) : DisposableEffectResult {
    override fun dispose() {
        // Skips ending if another message has taken the selection meanwhile.
        if (selection.id == actions.id) {
            selection.end()
        }
    }
}
