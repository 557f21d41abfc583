/*
 * Tears down a voice memo capture when its Compose effect leaves. The lifecycle observer is
 * detached first. The capture is then cancelled, or finished with false when Boundary.lettingGo is
 * set.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** DisposableEffect#dispose: no suspend. */
internal class ChatVoiceMemoCaptureDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val capture: ChatVoiceRecording,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        try {
            val letGo = Boundary.lettingGo
            if (!letGo) capture.cancel() else capture.finish(false)
        } catch (e: Throwable) {
            when {
                // Only throwables that Boundary contains are swallowed, and each is followed by
                // workEnded; any other throwable escapes dispose.
                !Boundary.contains(e) -> throw e
            }
            Boundary.workEnded()
        }
    }
}
