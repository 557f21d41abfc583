/*
 * Clears the chat's composerFocused flag when the owning disposable effect is disposed.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.DisposableEffectResult

class ChatFocusDisposable(private val chat: ChatModel) : DisposableEffectResult {
    override fun dispose() {
        chat.composerFocused = false
    }
}
