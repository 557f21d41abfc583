package ai.selrira.chief.client

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import android.os.SystemClock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request

// One attempt at a journey: a fresh request id stamped on each of its requests, a send counter,
// and a single outcome reported at most once.
class JourneyAttempt(val journey: Journey) {

    /**
     * Every send of this attempt carries the same id, and only the attempt header changes.
     */
    val requestId: String = UUID.randomUUID().toString()

    /**
     * Monotonic, so the budget check in leave() is unaffected by wall-clock changes.
     */
    internal val startedElapsed: Long = SystemClock.elapsedRealtime()

    internal val startedAt: Instant = Instant.now()

    private val sends = AtomicInteger(0)

    private val finished = AtomicBoolean(false)

    // Only for CHAT_LIST: the trace whose phase names a timeout.
    internal val directoryTrace: DirectoryTimeoutTrace? =
        if (journey == Journey.CHAT_LIST) DirectoryTimeoutTrace() else null

    // Numbers each send from 1.
    fun nextSend(): Int {
        val number = sends.incrementAndGet()
        check(ContractKind.POSTCONDITION, number >= 1) { "a send count from 1" }
        return number
    }

    // The one place the attempt's three headers are written.
    fun stamp(builder: Request.Builder): Request.Builder = builder
        .header("x-chief-request-id", requestId)
        .header("x-chief-attempt", nextSend().toString())
        .header("x-chief-journey", journey.wire)

    fun ok(isColdStart: Boolean = false) {
        // Only the first of ok, fail, discard or takeAbandoned to flip the flag reports anything.
        if (finished.compareAndSet(false, true)) {
            JourneyReporter.record(this, JourneyOutcome.OK, isColdStart = isColdStart)
        }
    }

    fun fail(
        outcome: JourneyOutcome,
        status: Int? = null,
        reason: String? = null,
        checkName: String? = null,
        isColdStart: Boolean = false,
    ) {
        pre(outcome != JourneyOutcome.OK) { "a failure is not ok" }
        pre(status == null || status in 400..599) { "a failure's status is 4xx or 5xx" }
        pre(checkName == null || checkName in journey.checks) { "a check from the journey's list" }
        if (finished.compareAndSet(false, true)) {
            // On a timeout without a reason, the directory trace's phase stands in.
            val phaseFallback = if (outcome == JourneyOutcome.TIMEOUT) {
                directoryTrace?.phase?.wire
            } else {
                null
            }
            // A reason is cut to 64 characters; the phase is used only when there is no reason at
            // all.
            JourneyReporter.record(
                this,
                outcome,
                status = status,
                reason = reason?.take(64) ?: phaseFallback,
                checkName = checkName,
                isColdStart = isColdStart,
            )
        }
    }

    // Classifies the error through JourneyOutcomes and reports it as this attempt's failure.
    fun fail(error: ChiefError, isColdStart: Boolean = false) {
        val (outcome, status, reason) = JourneyOutcomes.of(error)
        // For CHAT_LIVE, the live phase stands in when the classification gives no reason.
        val phaseFallback = if (journey == Journey.CHAT_LIVE) error.livePhase?.wire else null
        fail(outcome, status, reason ?: phaseFallback, isColdStart = isColdStart)
    }

    // Leaving without an outcome: past the journey's budget it counts as abandoned, inside it the
    // attempt is discarded.
    fun leave() {
        val elapsed = SystemClock.elapsedRealtime() - startedElapsed
        // An attempt that leaves exactly at the budget is discarded; only a strictly longer one
        // counts as abandoned.
        if (elapsed > journey.budgetMs) {
            fail(JourneyOutcome.ABANDONED)
        } else {
            discard()
        }
    }

    // Closes the attempt without reporting and drops it from the reporter.
    fun discard() {
        // Set unconditionally, so any later ok or fail reports nothing.
        finished.set(true)
        JourneyReporter.forget(this)
    }

    /**
     * True only for the caller that closes an attempt still open.
     */
    internal fun takeAbandoned(): Boolean =
        finished.compareAndSet(false, true)

    /**
     * Reports 1 even before any send.
     */
    internal fun sendsMade(): Int = sends.get().coerceAtLeast(1)
}
