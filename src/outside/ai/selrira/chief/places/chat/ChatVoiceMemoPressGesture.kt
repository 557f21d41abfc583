/*
 * Adapts press handling to a pointerInput block. awaitEachGesture repeats for every gesture until
 * the scope is cancelled. Each gesture gets a new ChatVoiceMemoPressHandler built from the same
 * capture, start callback, distances and mic coordinates state.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

/** pointerInput body: runs the press handler for each gesture. */
internal class ChatVoiceMemoPressGesture(
    private val capture: ChatVoiceRecording,
    private val start: (Boolean) -> Unit,
    private val cancelDistance: Float,
    private val lockDistance: Float,
    private val micCoordinates: MutableState<LayoutCoordinates?>,
) {
    suspend fun awaitGestures(scope: PointerInputScope) {
        scope.awaitEachGesture {
            // A fresh handler per gesture carries nothing between presses; state shared across
            // presses lives only in capture and micCoordinates.
            ChatVoiceMemoPressHandler(
                capture = capture,
                start = start,
                cancelDistance = cancelDistance,
                lockDistance = lockDistance,
                micCoordinates = micCoordinates,
            ).handle(this)
        }
    }
}
