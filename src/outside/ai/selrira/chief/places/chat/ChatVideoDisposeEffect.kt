/*
 * Disposal step for the chat video. It closes the player and clears its state, then deletes the
 * local file and clears that state, so no closed player or deleted file stays referenced.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class ChatVideoDisposeEffect(
    private val playerState: MutableState<ChatVideoPlayer?>,
    private val localState: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.close()
        playerState.value = null
        localState.value?.delete()
        localState.value = null
    }
}
