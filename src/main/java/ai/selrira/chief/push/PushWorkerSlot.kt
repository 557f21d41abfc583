package ai.selrira.chief.push

import kotlinx.coroutines.Job

/** The one reconciliation worker a push job runs at a time. Touched only from the main thread. */
class PushWorkerSlot {
    var current: Job? = null
        private set

    /** Holds [job]; an earlier worker still running is stopped and returned. */
    fun take(job: Job): Job? {
        val earlier = current?.takeIf { it.isActive }
        earlier?.cancel()
        current = job
        return earlier
    }

    /** [job] is done; the slot empties unless a later worker has taken it. */
    fun finished(job: Job) {
        if (current === job) current = null
    }

    /** Stops the held worker, if any. */
    fun stop() {
        current?.cancel()
        current = null
    }
}
