/*
 * Runs push reconciliation as an Android job service on a main-thread coroutine scope. onStartJob
 * calls begin, which asks the Application for permission, puts a lazily started worker into the
 * PushWorkerSlot (stopping any earlier worker), reports the start to ChiefPush, and then starts
 * the worker. The worker refreshes the conversation and reconciles push work at the same time on
 * the IO dispatcher, within 60 seconds, and passes its retry decision to ChiefPush.jobFinished.
 * onStopJob and onDestroy stop the slot and report a stop. Throughout, errors that
 * Boundary.contains accepts are swallowed and all others are rethrown.
 */
package ai.selrira.chief.push

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ConversationFreshnessCoordinator
import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs Chief's push reconciliation when Android starts the push job.
 */
class ChiefPushJobService : JobService() {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + Boundary.quietWork,
    )
    private val work = PushWorkerSlot()

    init {
        checkInvariant()
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // A contained failure from begin becomes null. A false result, meaning the Application
        // declined, passes through unchanged and tells Android that no work is running.
        val started = runCatching { begin(params) }.getOrElse { e ->
            if (!Boundary.contains(e)) throw e
            null
        }
        // After a contained failure the slot is cleared, a stop is reported, and the job is
        // finished with a request to retry.
        if (started == null) {
            runCatching { work.stop() }.onFailure { e ->
                if (!Boundary.contains(e)) throw e
            }
            runCatching { ChiefPush.jobStopped() }.onFailure { e ->
                if (!Boundary.contains(e)) throw e
            }
            jobFinished(params, true)
            return true
        }
        return started
    }

    /**
     * Admits one worker after the Application agrees to begin. The worker
     * slot is touched from the main dispatcher, and any earlier worker still
     * held in the slot is stopped.
     */
    private fun begin(parameters: JobParameters): Boolean {
        pre(scope.isActive) { "a job starts only on a live service" }
        val application = application as ChiefApplication
        if (!application.begin()) return false

        // Because the start is LAZY, the body cannot run before start() is called below. The
        // worker is therefore already in the slot, and jobStarted has already been reported,
        // before its body can reach work.finished.
        val started = scope.launch(start = CoroutineStart.LAZY) {
            val retry = try {
                withContext(Dispatchers.IO) {
                    // If the 60-second limit expires, the result is null, and the `?: true` below
                    // turns that into a retry request.
                    withTimeoutOrNull(60_000L) {
                        coroutineScope {
                            // Refresh the current conversation while this
                            // run reconciles pending push work.
                            val descriptor = async {
                                ConversationFreshnessCoordinator.background(
                                    this@ChiefPushJobService,
                                )
                            }
                            val appearance = ChiefPush.reconcileNow(
                                this@ChiefPushJobService,
                            )
                            // Awaiting the refresh makes the result wait for it, and any exception
                            // it throws propagates through coroutineScope to the catch below.
                            descriptor.await()
                            appearance
                        }
                    } ?: true
                }
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
                // A contained failure still asks Android to retry.
                true
            }
            // The slot is released before the invariant check, so that check passes while this
            // worker is still active.
            work.finished(coroutineContext.job)
            checkInvariant()
            // ChiefPush decides the final retry flag and reports it back through this callback to
            // Android.
            ChiefPush.jobFinished(retry) { shouldRetry ->
                jobFinished(parameters, shouldRetry)
            }
        }
        // A worker from an earlier start that is still running is stopped
        // here and reported as stopped.
        if (work.take(started) != null) {
            Log.w(
                "ChiefPushJob",
                "Android started push reconciliation again while the earlier run was still working; the earlier run was stopped.",
            )
            ChiefPush.jobStopped()
        }
        ChiefPush.jobStarted()
        started.start()
        checkInvariant()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runCatching {
            work.stop()
            ChiefPush.jobStopped()
            checkInvariant()
        }.onFailure { e -> if (!Boundary.contains(e)) throw e }
        // Returning true asks Android to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        runCatching {
            work.stop()
            ChiefPush.jobStopped()
        }.onFailure { e -> if (!Boundary.contains(e)) throw e }
        // The worker is stopped before the scope is cancelled. After cancellation the invariant
        // requires that no active worker remains in the slot.
        scope.cancel()
        runCatching { checkInvariant() }.onFailure { e ->
            if (!Boundary.contains(e)) throw e
        }
        super.onDestroy()
    }

    /**
     * Any worker in the slot that is still active requires the service scope to be live as well.
     */
    private fun checkInvariant() {
        work.current.let { current ->
            invariant(current == null || !current.isActive || scope.isActive) {
                "push work has a live service owner"
            }
        }
    }

    companion object
}
