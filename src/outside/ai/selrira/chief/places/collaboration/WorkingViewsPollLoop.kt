package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

internal class WorkingViewsPollLoop(
    val host: WorkingViewsHost?,
    val owner: LifecycleOwner,
    val readWorking: suspend () -> Unit,
    val opened: MutableState<String?>,
) {
    suspend fun run() {
        // A null host ends at once, so nothing is polled.
        if (host == null) return
        // This never returns by itself. It stops only when the coroutine is cancelled during
        // delay.
        while (true) {
            // Re-reads the list once a minute while the page is started and nothing is opened.
            delay(60_000L)
            // ready holds the negation, so reads happen only when host.isReady() is true.
            val ready = !host.isReady()
            val atRest = opened.value == null
            if (!ready && atRest && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) readWorking()
        }
    }
}
