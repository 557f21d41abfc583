/*
 * Runs a waiting-widget refresh as a JobService. onStartJob launches one read on a main-thread
 * scope, which shows the value from WaitingWidget.fromApp if non-null, or else loads state on IO
 * with a one-minute cap, then reports the job finished. onStopJob and onDestroy cancel the read,
 * and onDestroy also cancels the scope.
 */
package ai.selrira.chief.widget

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WaitingWidgetJob : JobService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + Boundary.quietWork)

    var work: Job? = null

    init {
        checkInvariant()
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val app = application as ChiefApplication
        // When begin() returns false, no work is launched and the job counts as already done.
        if (!app.begin()) return false

        // Cancels any earlier read, so work tracks at most one.
        work?.cancel()
        work = scope.launch {
            // Failures the boundary knows about are swallowed; anything else propagates.
            try {
                read(app)
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
            work = null
            jobFinished(params, false)
        }

        try {
            checkInvariant()
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        // True tells the system the work goes on until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        work = null
        try {
            checkInvariant()
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        // False asks the system not to reschedule the stopped job.
        return false
    }

    override fun onDestroy() {
        work?.cancel()
        work = null
        scope.cancel()
        try {
            checkInvariant()
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        super.onDestroy()
    }

    suspend fun read(app: ChiefApplication) {
        WaitingWidget.fromApp()?.let {
            WaitingWidget.show(this, it)
            return
        }
        val state = try {
            withContext(Dispatchers.IO) {
                // After 60,000 ms this gives null, which the elvis turns into Waiting.Unknown.
                withTimeoutOrNull(60_000L) { WaitingWidget.read(app) }
            } ?: Waiting.Unknown
        } catch (_: CancellationException) {
            // Rethrows if this coroutine was cancelled; a cancellation from inside the read alone
            // becomes Unknown.
            currentCoroutineContext().ensureActive()
            Waiting.Unknown
        }
        WaitingWidget.show(this, state)
    }

    fun checkInvariant() {
        invariant(work == null || scope.isActive) {
            "the widget's read has a live service owner"
        }
    }
}
