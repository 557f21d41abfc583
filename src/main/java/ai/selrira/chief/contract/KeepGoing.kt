package ai.selrira.chief.contract

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Runs [body] in its own scope and, when it ends in a failure the
 * boundary contains, starts it again after the pause [pause] gives for
 * how long that attempt ran. Other failures are rethrown.
 */
suspend fun keepGoing(pause: RestartPause = RestartPause(), body: suspend CoroutineScope.() -> Unit) {
    while (true) {
        val started = System.nanoTime()
        try {
            // A normal end returns here. Only a thrown failure reaches the restart.
            return coroutineScope(body)
        } catch (failure: Throwable) {
            if (!Boundary.contains(failure)) throw failure
            // A cancelled coroutine stops here with its cancellation instead of pausing and
            // starting again.
            currentCoroutineContext().ensureActive()
            // The run time goes in milliseconds: 2_500_000_000 ns passes 2500.
            val nap = pause.after((System.nanoTime() - started) / 1_000_000)
            delay(nap)
        }
    }
}
