package ai.selrira.chief.contract

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asContextElement

/**
 * The single front door for contract rules.
 *
 * There is no switch. The rules are always on.
 */
object Contract {
    /** A handler that takes fired rules in place of the default. */
    private val installed = AtomicReference<((ContractViolation) -> Unit)?>(null)

    /** Where each told breach is kept. */
    private val keeper = AtomicReference<((ContractViolation) -> Unit)?>(null)

    /** Marks a thread that is already telling, so a handler failing inside
     *  its own report is itself only logged, not sent into another
     *  report. */
    private val reporting = ThreadLocal<Boolean>()

    /** Whether a handler takes fired rules in place of the default. */
    internal val handled: Boolean get() = installed.get() != null

    /** Sets where each told breach is kept. */
    fun keepEach(report: (ContractViolation) -> Unit) {
        // Each call replaces the keeper before it.
        keeper.set(report)
    }

    /** Marks a coroutine as already reporting, so breaches inside it are
     *  not handed to the keeper again. */
    fun whileReporting(): CoroutineContext.Element = reporting.asContextElement(true)

    /**
     * Hands a fired rule to the installed handler, or reports it and
     * throws it.
     */
    internal fun fail(violation: ContractViolation) {
        val handler = installed.get()
        if (handler != null) {
            // Marks the breach as told, so report and failed don't tell it again. fail then
            // returns whatever the handler does.
            violation.takeTelling()
            return handler(violation)
        }
        report(violation)
        if (stops) { java.lang.System.exit(70); throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.") }
        throw violation
    }

    /** Drawing runs every frame, so each drawing breach is told once per
     *  message. Past 256 messages every one is told again. */
    private val drawnOnce = ConcurrentHashMap.newKeySet<String>()

    internal fun failDrawing(violation: ContractViolation) {
        val handler = installed.get()
        if (handler != null) {
            violation.takeTelling()
            return handler(violation)
        }
        // Drawing breaches are keyed by their text. The kind's word stands in when there is no
        // message.
        val said = violation.message ?: violation.kind.word
        // A message is told the first time it is added. Once 256 are held, add is no longer
        // reached, so the set stays at 256 and every breach is told.
        if (drawnOnce.size >= 256 || drawnOnce.add(said) || stops) report(violation)
        if (stops) { java.lang.System.exit(70); throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.") }
    }

    /** Whether a reported breach ends the process. */
    private val stops: Boolean get() = false

    /** Tells a breach at most once: logs it and hands it to the keeper,
     *  unless this thread is already reporting. */
    fun report(violation: ContractViolation) {
        // The same breach can pass through fail, failed and report, and only the first of these
        // tells it.
        if (!violation.takeTelling()) return
        Log.e("contract", violation.message ?: violation.kind.word)
        java.lang.System.err.println("contract: ${violation.message}")
        // Logging still happens on a reporting thread. Only the keeper is skipped, so a breach
        // raised inside the keeper can't reach it again.
        if (reporting.get() == true) return
        reporting.set(true)
        try {
            // Only RuntimeException and ContractViolation are caught here. Other throwables still
            // leave report.
            keeper.get()?.invoke(violation)
        } catch (during: RuntimeException) {
            // Contained here, so the original breach is the one that
            // stands.
            Log.e("contract", "a report was not kept: ${during::class.java.name}")
        } catch (during: ContractViolation) {
            Log.e("contract", "a report was not kept: ${during.kind.word}")
        } finally {
            // Cleared in finally, so the thread is unmarked even when the keeper throws.
            reporting.remove()
        }
    }
}
