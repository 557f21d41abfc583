/*
 * Turns key releases on the mic into capture actions and reports whether the event was handled.
 */
package ai.selrira.chief.places.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key-up handling for the mic: Enter or Space starts a memo, Escape cancels a running one.
 */
internal class ChatVoiceMemoKeyHandler(
    private val capture: ChatVoiceRecording,
    private val start: (Boolean) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-down events pass through unhandled, so each press acts once, on release.
        if (event.type != KeyEventType.KeyUp) return false
        if (event.key == Key.Enter || event.key == Key.Spacebar) {
            // Enter or Space is still consumed while recording or finishing, but does nothing
            // then. Start gets true here, where the pointer path passes false.
            if (!capture.recording && !capture.finishing) start(true)
            return true
        }
        // Escape is left unhandled when nothing is recording.
        if (event.key != Key.Escape || !capture.recording) return false
        capture.cancel()
        return true
    }
}
