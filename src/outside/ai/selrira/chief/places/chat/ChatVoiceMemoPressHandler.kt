/*
 * Drives one press on the mic through a recording. Dragging left past cancelDistance cancels it,
 * dragging up past lockDistance locks it, and the release settles the rest. Offsets are measured
 * in window coordinates taken from the current micCoordinates, so they stay comparable if the mic
 * moves. Flags set in the loop tell the finally block whether an unlocked recording still needs
 * settling.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import android.os.SystemClock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates

/** awaitEachGesture scope for one press. */
internal class ChatVoiceMemoPressHandler(
    private val capture: ChatVoiceRecording,
    private val start: (Boolean) -> Unit,
    private val cancelDistance: Float,
    private val lockDistance: Float,
    private val micCoordinates: MutableState<LayoutCoordinates?>,
) {
    suspend fun handle(scope: AwaitPointerEventScope) {
        // requireUnconsumed = false lets the press count even if another handler already consumed
        // the down.
        val down = scope.awaitFirstDown(requireUnconsumed = false)
        down.consume()
        if (capture.recording || capture.finishing) return
        val micAtDown = micCoordinates.value ?: return
        if (!micAtDown.isAttached) return
        val downWindow = micAtDown.localToWindow(down.position)
        start(false)
        // If start leaves the capture not recording, the press ends here.
        if (!capture.recording) return
        var handedOff = false
        var pressEnded = false
        var bodyFailed = false
        try {
            while (true) {
                val event = scope.awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                change.consume()
                val micNow = micCoordinates.value ?: break
                if (!micNow.isAttached) break
                // For example, a down at window (100,200) and a pointer now at (40,190) give
                // offset (-60,-10); with cancelDistance 50 this cancels unless locked.
                val offset = micNow.localToWindow(change.position) - downWindow
                if (offset.x < -cancelDistance && !capture.locked) {
                    capture.cancel()
                    handedOff = true
                    break
                }
                // Checked on every event, so lock repeats while the pointer stays above the
                // threshold; once locked, leftward drags no longer cancel.
                if (offset.y < -lockDistance) {
                    capture.lock()
                }
                if (!change.pressed) {
                    pressEnded = true
                    break
                }
            }
        } catch (e: Throwable) {
            // A boundary failure, or any throwable while lettingGo, marks the body failed so
            // finally leaves the capture alone; a failure also locks the capture before
            // rethrowing.
            bodyFailed = Boundary.fails(e) || Boundary.lettingGo
            if (Boundary.fails(e)) {
                try {
                    capture.lock()
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                }
            }
            throw e
        } finally {
            if (!bodyFailed && !handedOff && capture.recording && !capture.locked) {
                // Breaking on a lost pointer or detached mic leaves pressEnded false, which
                // cancels. A release under 350 ms locks, so a 200 ms tap locks. A release at 1200
                // ms finishes with true.
                if (!pressEnded) {
                    capture.cancel()
                } else if (SystemClock.uptimeMillis() - down.uptimeMillis < 350L) {
                    // a short tap keeps recording hands-free
                    capture.lock()
                } else {
                    capture.finish(true)
                }
            }
        }
    }
}
