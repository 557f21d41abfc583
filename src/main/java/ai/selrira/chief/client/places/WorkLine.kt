/*
 * One row of work, with the constructor rejecting inconsistent combinations of state, steps and
 * clock.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

data class WorkLine(
    val workId: String,
    val who: String,
    val mine: Boolean,
    val state: WorkLineState,
    val doing: String?,
    val task: String?,
    val elapsedMs: Long?,
    val elapsed: String?,
    val steps: List<String>,
    val stepCount: Int,
    val lastStep: String?,
    val question: String?,
    val waitingOn: String?,
    val computer: String?,
    val forWhom: String?,
    val canStop: Boolean,
    val answerMessageId: String?,
    val answer: WorkAnswer?,
    val dismiss: WorkDismiss?,
) {
    init {
        pre(who.isNotBlank() && workId.isNotBlank()) { "a line names its work and who does it" }
        // steps holds at most three entries, while stepCount is only required to be nonnegative
        // and is not tied to that list's size.
        pre(steps.size <= 3 && stepCount >= 0) { "a short list of steps and a count" }
        pre(elapsedMs == null || elapsedMs >= 0L) { "a nonnegative clock" }
        // Only WAITING_ON_YOU is constrained here: it needs an answer, a dismiss and waitingOn
        // exactly "you".
        pre(
            state != WorkLineState.WAITING_ON_YOU ||
                (answer != null && dismiss != null && waitingOn == "you")
        ) { "waiting on you: an answer path and a dismiss" }
    }

    /**
     * Every state except DONE and STOPPED counts as live.
     */
    val live: Boolean
        get() = state != WorkLineState.DONE && state != WorkLineState.STOPPED
}
