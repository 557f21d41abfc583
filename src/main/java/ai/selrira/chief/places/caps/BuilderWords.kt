package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.Duration

/**
 * The room's words for a run's status.
 */
object BuilderWords {
    /**
     * The run card's short status line. While running, the elapsed clock rides beside
     * "Working…" when it is known.
     */
    fun doing(status: RunStatus, elapsed: java.time.Duration?): String =
        when (status) {
            // With no elapsed time this reads plain "Working…"; with 125 s it reads "Working…
            // 2:05".
            RunStatus.RUNNING -> "Working…" + if (elapsed == null) "" else " " + clock(elapsed)
            RunStatus.WAITING -> "Needs a connection"
            RunStatus.QUESTION -> "Waiting for you"
            // The card says "Done" for all three statuses, while stands still tells PREVIEW apart.
            RunStatus.PREVIEW, RunStatus.CHANGED, RunStatus.MADE -> "Done"
            RunStatus.FAILED -> "Didn't finish"
            RunStatus.INTERRUPTED -> "Interrupted"
            RunStatus.STOPPED -> "Stopped"
        }

    /** The run's elapsed clock — m:ss, with negative durations read as zero. */
    fun clock(elapsed: Duration): String {
        // Sub-second parts are dropped and negatives read as 0, giving "0:00".
        val total = maxOf(0L, elapsed.seconds)
        // Minutes never wrap into hours: 3725 s reads "62:05".
        val s = "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
        check(ContractKind.POSTCONDITION, s.contains(':')) { "a clock" }
        return s
    }

    /**
     * Where a run stands, in a full sentence.
     */
    fun stands(status: RunStatus): String =
        when (status) {
            RunStatus.RUNNING -> "Chief is working on it"
            RunStatus.MADE, RunStatus.CHANGED -> "Done"
            RunStatus.PREVIEW -> "Ready for you to check"
            RunStatus.QUESTION -> "Chief asked you something"
            RunStatus.WAITING -> "Waiting for you to add a connection"
            RunStatus.FAILED -> "Chief didn't finish it"
            RunStatus.INTERRUPTED -> "Interrupted when Chief restarted"
            RunStatus.STOPPED -> "Stopped"
        }
}
