package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The words the work fold carries: its heading while running and once done,
 * and durations.
 */
object ChatWorkFoldWords {
    /**
     * The finished heading: the elapsed time, when known, and the step count.
     */
    fun worked(elapsed: Long?, steps: Int): String {
        pre(steps >= 0 && (elapsed == null || elapsed >= 0)) { "a count and a duration" }
        val spent = elapsed?.let { " ${short(it)}" }.orEmpty()
        // Only exactly one step is singular, so zero reads "0 steps".
        val unit = if (steps == 1) "step" else "steps"
        return "Worked$spent · $steps $unit"
            .also { check(ContractKind.POSTCONDITION, it.startsWith("Worked")) { "worked" } }
    }

    /**
     * The heading while a span runs, titled with the task. A blank or absent
     * task falls back to bare.
     */
    fun working(task: String?): String {
        // Trimming first sends a whitespace-only task to the bare heading too.
        val named = task?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { "Working · $it" }
        return named ?: "Working"
    }

    /**
     * A duration in milliseconds, shortened: hours and minutes from an hour
     * up, minutes from a minute up, seconds below that.
     */
    fun short(ms: Long): String {
        pre(ms >= 0) { "a duration" }
        // Integer division truncates, so 59,999 ms reads "59s". From a minute up, leftover seconds
        // are dropped: 3,725,000 ms is 62 minutes, "1h 2m".
        val total = ms / 1000
        val minutes = total / 60
        return when {
            minutes >= 60 -> "${minutes / 60}h ${minutes % 60}m"
            minutes > 0 -> "${minutes}m"
            else -> "${total}s"
        }
    }
}
