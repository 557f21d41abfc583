package ai.selrira.chief.diagnostics

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractViolation
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ScreenBreaks
import android.os.Handler
import android.os.Looper

/**
 * Keeps the main message loop running through faults that are contained
 * at the boundary: a fault raised by Compose's lazy-layout prefetcher, or
 * one whose frames above the handler are all ours, is absorbed; anything
 * else is rethrown.
 */
object MainLoop {
    private var installed = false

    /** Runs the main loop under [run]; called once, from the main thread. */
    fun install() {
        pre(Looper.myLooper() == Looper.getMainLooper() && !installed) { "the main thread guards its loop once" }
        installed = true
        // Runs before anything already queued. Calling Looper.loop() from inside this message
        // nests the loop, so a fault from any later message reaches run()'s catch.
        Handler(Looper.getMainLooper()).postAtFrontOfQueue { run() }
    }

    private fun run() {
        pre(installed) { "installed first" }
        // After a fault is absorbed the loop is entered again, so later messages keep being
        // dispatched.
        while (true) {
            try {
                // Returns only when the loop is told to quit, which it never
                // is for the main looper: process death ends it.
                Looper.loop()
                return
            } catch (error: Throwable) {
                val contained = composedAhead(error)
                // A prefetcher fault counts as ours, but it still has to pass Boundary.contains
                // before it is absorbed.
                val ours = contained || onlyOurs(error)
                if (!ours || !Boundary.contains(error)) {
                    throw error
                }
                if (contained) {
                    ScreenBreaks.heard()
                } else {
                    Boundary.workEnded()
                }
            }
        }
    }

    /** True when every frame above the handler is in this app or in kotlin. */
    internal fun onlyOurs(error: Throwable): Boolean {
        val frames = aboveHandler(error)
        // A trace without a Handler frame is never treated as ours.
        if (frames.isEmpty()) return false
        return frames.all {
            it.className.startsWith("ai.selrira.chief.") || it.className.startsWith("kotlin.")
        }
    }

    /** True when the frame right above the handler is Compose's prefetch scheduler. */
    internal fun composedAhead(error: Throwable): Boolean =
        aboveHandler(error).lastOrNull()?.className ==
            "androidx.compose.foundation.lazy.layout.AndroidPrefetchScheduler"

    /**
     * The frames above the `android.os.Handler` dispatch, taken from the
     * first [ContractViolation] within eight links of the cause chain, or
     * else from [e] itself. Empty when no handler frame is found.
     */
    private fun aboveHandler(e: Throwable): List<StackTraceElement> {
        // Eight links bound the walk, even when the cause chain is cyclic.
        val raised = generateSequence(e) { it.cause }.take(8).firstOrNull {
            it is ContractViolation
        } ?: e
        val above = ArrayList<StackTraceElement>()
        for (frame in raised.stackTrace) {
            // Frames run innermost first, so these are the frames the dispatched message executed.
            // The last one sits right above the handler.
            if (frame.className == "android.os.Handler") break
            above.add(frame)
        }
        // When no Handler frame was found, the whole trace was copied; that case is reported as
        // empty.
        return if (above.size >= raised.stackTrace.size) emptyList() else above
    }
}
