package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Run a read after a short quiet moment, so a stream of events
 * becomes one read rather than one per event. [ask] may be called
 * as often as anything likes; asks that come while the loop is
 * waiting are served by the read that follows the wait.
 *
 * [read] is launched in [scope]. A failure that [Boundary] contains
 * is absorbed; any other failure is re-raised.
 *
 * @param scope owns the loop; cancelling it cancels the loop.
 * @param quietMs the quiet moment to wait out. Must be in [0, 60_000].
 * @param read the read to run.
 */
internal class Coalesced(
    private val scope: CoroutineScope,
    private val quietMs: Long,
    private val read: suspend () -> Unit,
) {
    init {
        pre(quietMs in 0..60_000) { "a short quiet moment" }
    }

    private var job: Job? = null
    private var again = false
    private var waiting = false

    /**
     * Ask for a read. If the loop is alive and already reading, it
     * goes round again right after the current read; if it is still
     * waiting, the coming read covers this ask; otherwise it starts one.
     */
    fun ask() {
        val j = job
        if (j != null && j.isActive) {
            // While the loop waits, the read has not begun, so it will already cover this ask;
            // only an ask that lands during a read needs another round.
            if (!waiting) {
                again = true
            }
            return
        }
        job = scope.launch {
            while (true) {
                // Cleared before the wait, so only asks made during the read below can set it.
                again = false
                waiting = true
                try {
                    delay(quietMs)
                } finally {
                    // In a finally so a cancel during the delay still clears the flag.
                    waiting = false
                }
                try {
                    read()
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                }
                // Go round only if someone asked during the read and the loop was not cancelled.
                if (!(again && isActive)) break
            }
        }
        // Launching in a scope already cancelled gives a job that is never active, hence the
        // second clause.
        post(job?.isActive == true || !scope.isActive) { "a read is waiting or running" }
    }

    /** Stop the loop and forget any pending read. */
    fun cancel() {
        job?.cancel()
        job = null
        waiting = false
        again = false
    }
}
