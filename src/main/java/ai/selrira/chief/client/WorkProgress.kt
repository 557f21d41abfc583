/*
 * Turns a versioned JSON progress payload into an immutable WorkProgress record, then renders its
 * status, timing and delay as user-facing words. Callers parse with WorkProgress.of, which returns
 * null when a required field is missing or out of range. They then merge successive facts for one
 * request with keepingNewest. The timing methods measure against the later of observedAt and a
 * caller-supplied now, so an absent or earlier clock never puts the boundary before the
 * observation. Every parsed date passes through progressDate, which bounds it between the epoch
 * and progressTimeLimit.
 */
package ai.selrira.chief.client

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlin.math.floor
import kotlinx.serialization.json.JsonElement

/**
 * Progress facts for one request, parsed from a `chief-work-progress/v1`
 * payload. A missing optional field means unknown.
 */
data class WorkProgress(
    val requestId: String,
    val sequence: Long,
    val state: String,
    val requestedAt: Instant,
    val observedAt: Instant,
    val finishedAt: Instant?,
    val lastActivityAt: Instant?,
    val terminal: Boolean,
    val summary: String?,
    val startedAt: Instant?,
    val lastProgressAt: Instant?,
    val lastRecoveryAt: Instant?,
    val delayReason: String?,
    val blockingMessageId: String?,
    // Owner task state reported by the runtime; null when unknown.
    val taskState: String?,
    val taskWaiting: Boolean?,
) {
    /** Return the newer fact for one request. A terminal fact is not replaced
     *  by a non-terminal one, and equal sequences keep the later observation. */
    fun keepingNewest(next: WorkProgress): WorkProgress {
        // A fact for a different request is not merged; the incoming one replaces it outright.
        if (requestId != next.requestId) return next
        // This check runs before the sequence comparison, so a terminal fact at sequence 5
        // survives a non-terminal one at sequence 9.
        if (terminal && !next.terminal) return this
        if (sequence > next.sequence) return this
        // On equal sequences, this is kept only when it was observed strictly later; equal
        // observation times fall through to next.
        if (sequence == next.sequence && observedAt > next.observedAt) return this
        return next
    }

    /**
     * A terminal fact measures from requestedAt to finishedAt and gives null if finishedAt is
     * absent. A live fact measures from requestedAt to the later of observedAt and now, clamped at
     * zero. Example: requested 10:00:00, observed 10:00:30, now null gives 30000.
     */
    fun elapsed(now: Instant?): Long? = if (terminal) {
        finishedAt?.let {
            kotlin.math.max(0L, it.toEpochMilli() - requestedAt.toEpochMilli())
        }
    } else {
        val boundary = maxOf(observedAt, now ?: observedAt)
        kotlin.math.max(0L, boundary.toEpochMilli() - requestedAt.toEpochMilli())
    }

    /** Owner task status in user language, as seen by the asker. */
    val taskStateWords: String?
        get() = taskStateWords(waitingOnMe = true, waitingOnName = null)

    /** Owner task status in user language; null for an unknown or absent task state. */
    fun taskStateWords(waitingOnMe: Boolean, waitingOnName: String?): String? {
        // This state depends on who is viewing, so waitingOn handles it instead of the fixed
        // table. A null state, or any state absent from the table, yields null.
        if (taskState == "waiting_for_input") return waitingOn(waitingOnMe, waitingOnName)
        return mapOf(
            "considering_input" to "Considering new input",
            "waiting_for_work" to "Working on it",
            "waiting_for_approval" to "Waiting for approval",
            "waiting_for_consent" to "Waiting for you to connect an account",
            "sharing_result" to "Sharing the result",
            "continuing_request" to "Continuing the request",
            "recovering_attempt" to "Recovering automatically",
            "continuation_failed" to "Continuation failed",
            "continuation_stopped" to "Stopped",
            "checking_result_sharing" to "Checking result sharing",
            "result_sharing_needs_attention" to "Result sharing needs attention",
            "result_withheld" to "Result sharing withheld",
            "completed" to "Task complete",
            "result_shared" to "Reply shared · task open",
            "outcome_unknown" to "Task outcome unknown",
        )[taskState]
    }

    /** Headline status: the owner task words when known, otherwise the attempt state. */
    val stateWords: String
        get() = taskStateWords ?: when (state) {
            "queued" -> "Waiting to start"
            "claimed" -> "Preparing"
            "starting" -> "Starting"
            "accepted", "working", "running" -> "Working"
            "reading" -> "Reading"
            "thinking" -> "Thinking"
            "waiting" -> "Waiting"
            "waiting_for_device" -> "Waiting for a device"
            "stopping" -> "Stop requested"
            "completed", "finished" -> "Attempt finished"
            "failed" -> "Attempt failed"
            "interrupted" -> "Stopped"
            "unknown" -> "Recovering automatically"
            "execution_unconfirmed" -> "Checking execution"
            else -> "Status unavailable"
        }

    /**
     * Returns "Timing unavailable" only for a terminal fact without finishedAt, because elapsed is
     * null only then.
     */
    fun timingWords(now: Instant?): String {
        val elapsed = elapsed(now) ?: return "Timing unavailable"
        if (terminal) {
            // While the task still waits, only the attempt's duration is reported.
            return if (taskWaiting == true) "Attempt took ${durationWords(elapsed)}"
            else "${durationWords(elapsed)} total"
        }
        // These states report time since the request even when startedAt is known.
        if (state == "unknown" || state == "execution_unconfirmed") {
            return "${durationWords(elapsed)} since request"
        }
        // Without a start time, the whole elapsed span counts as waiting. Otherwise running time
        // is measured from startedAt, clamped at zero. Example: started 10:01:00, boundary
        // 10:03:05 gives "Working for 2m 5s".
        val started = startedAt ?: return "Waiting ${durationWords(elapsed)}"
        val boundary = maxOf(observedAt, now ?: observedAt)
        return "Working for ${
            durationWords(kotlin.math.max(0L, boundary.toEpochMilli() - started.toEpochMilli()))
        }"
    }

    /**
     * Returns null unless a non-terminal request has had no sign of success for at least two
     * minutes, with one exception: an earlier_request reason is reported at once.
     */
    fun delayWords(now: Instant?): String? {
        if (terminal) return null
        // This message skips both the state check and the two-minute threshold below.
        if (delayReason == "earlier_request") {
            return "Your message is saved. Chief will get to it after the earlier request."
        }
        if (state == "choosing") return null
        val boundary = maxOf(observedAt, now ?: observedAt)
        // The latest sign of success falls back from lastProgressAt to startedAt to requestedAt.
        val success = lastProgressAt ?: startedAt ?: requestedAt
        // Example: last progress 10:00:00 and boundary 10:01:59 give 119000, so null; a boundary
        // of 10:02:00 gives 120000 and a message.
        if (boundary.toEpochMilli() - success.toEpochMilli() < 120_000) return null
        return when {
            // This state wins over a recovering delay reason because the when arms are checked in
            // order.
            state == "execution_unconfirmed" ->
                "Chief can’t confirm whether this work is still running. Your request is saved."
            state == "unknown" || delayReason == "recovering" ->
                "Taking longer than expected. Your message is saved; Chief is recovering automatically."
            else ->
                "Taking longer than expected. Your message is saved; Chief will continue automatically."
        }
    }

    companion object {
        /** Who the request waits on, in the viewer's voice: "Waiting on you"
         *  for the asker, the holder's first name otherwise, or its owner when
         *  no usable name is known. */
        fun waitingOn(waitingOnMe: Boolean, waitingOnName: String?): String {
            // A first name equal to "you" in any letter case is discarded, so a viewer other than
            // the asker never reads "Waiting on you".
            val held = ConversationWork.firstName(waitingOnName)?.takeUnless {
                it.equals("you", ignoreCase = true)
            }
            return (
                if (waitingOnMe) "Waiting on you"
                else held?.let { "Waiting on $it" } ?: "Waiting on its owner"
                ).also {
                // The result is "Waiting on you" exactly when waitingOnMe holds; the filter above
                // keeps this true for other viewers.
                check(ContractKind.POSTCONDITION,
                    (it == "Waiting on you") == waitingOnMe
                ) { "only the asker is told it waits on them" }
            }
        }

        /**
         * Several fields are read in camelCase first, then snake_case. A wrong schema or an
         * invalid required field returns null, while an invalid optional field becomes null
         * without rejecting the payload.
         */
        fun of(root: JsonElement?): WorkProgress? {
            if (root["schema"].string != "chief-work-progress/v1") return null
            val request = (root["requestId"].string ?: root["request_id"].string)
                ?.takeIf { it.isNotBlank() && it.length <= 200 } ?: return null
            // 9_007_199_254_740_991 is 2^53 − 1, the largest integer a double holds exactly. The
            // sequence must be a whole, nonnegative number within that range.
            val sequence = root["sequence"].number?.takeIf {
                it.isFinite() && it >= 0 && it <= 9_007_199_254_740_991.0 && it == floor(it)
            }?.toLong() ?: return null
            val attemptState = root["state"].string?.takeIf { it.isNotEmpty() && it.length <= 80 }
                ?: return null
            val requested = progressDate(root["requestedAt"] ?: root["requested_at"]) ?: return null
            val observed = progressDate(root["observedAt"] ?: root["observed_at"]) ?: return null
            val finished = progressDate(root["finishedAt"] ?: root["finished_at"])
            // Observation or finish times earlier than the request time make the whole payload
            // invalid.
            if (observed < requested || finished != null && finished < requested) return null
            val terminal = root["terminal"].bool ?: return null
            val milestoneRoot = root["milestone"]
            val milestoneAt = progressDate(milestoneRoot["recordedAt"] ?: milestoneRoot["recorded_at"])
            val milestoneSequence = milestoneRoot["sequence"].number
            val milestoneText = milestoneRoot["summary"].string?.takeIf {
                it.isNotBlank() && it.codePointCount(0, it.length) <= 280
            }
            // The summary survives only when the milestone also has a valid recordedAt and a whole
            // sequence in the same range as the top-level one. Those milestone values are used
            // only for this check.
            val milestone = milestoneText.takeIf {
                milestoneAt != null && milestoneSequence != null &&
                    milestoneSequence.isFinite() &&
                    milestoneSequence >= 0 && milestoneSequence <= 9_007_199_254_740_991.0 &&
                    milestoneSequence == floor(milestoneSequence)
            }
            // Delay reasons other than these two become null.
            val reason = (root["delayReason"].string ?: root["delay_reason"].string)
                ?.takeIf { it in setOf("earlier_request", "recovering") }
            // A blocking message id is kept only when ChatApi.isUuid accepts it.
            val blocking = (root["blockingMessageId"].string ?: root["blocking_message_id"].string)
                ?.takeIf { ChatApi.isUuid(it) }
            val taskState = (root["taskState"].string ?: root["task_state"].string)
                ?.takeIf { it.length <= 80 }
            val taskWaiting = root["taskWaiting"].bool ?: root["task_waiting"].bool
            // The arguments are positional and must follow constructor order; the milestone text
            // fills the summary slot.
            return WorkProgress(
                request, sequence, attemptState, requested, observed, finished,
                progressDate(root["lastActivityAt"] ?: root["last_activity_at"]),
                terminal, milestone, progressDate(root["startedAt"] ?: root["started_at"]),
                progressDate(root["lastProgressAt"] ?: root["last_progress_at"]),
                progressDate(root["lastRecoveryAt"] ?: root["last_recovery_at"]), reason, blocking,
                taskState = taskState, taskWaiting = taskWaiting,
            )
        }

        /**
         * Truncates to whole seconds. Example: 3_725_400 ms gives 3725 s, 62 m and 1 h, so "1h 2m
         * 5s"; 59_999 ms gives "59s".
         */
        fun durationWords(ms: Long): String {
            // Callers in this class clamp durations with max(0, …) before calling, so this
            // precondition holds for them.
            pre(ms >= 0) { "nonnegative elapsed duration" }
            val seconds = ms / 1_000
            val minutes = seconds / 60
            val hours = minutes / 60
            return when {
                hours > 0 -> "${hours}h ${minutes % 60}m ${seconds % 60}s"
                minutes > 0 -> "${minutes}m ${seconds % 60}s"
                else -> "${seconds}s"
            }
        }
    }
}

// Progress times before the epoch or after this bound are rejected.
internal val progressTimeLimit: Instant = Instant.ofEpochMilli(8_640_000_000_000_000L)

/**
 * Returns null when ChatJson.date yields nothing or when the instant falls outside the inclusive
 * range from the epoch to progressTimeLimit.
 */
internal fun progressDate(element: JsonElement?): Instant? {
    val instant = ChatJson.date(element) ?: return null
    if (instant < Instant.EPOCH || instant > progressTimeLimit) return null
    return instant
}
