package ai.selrira.chief.contract

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The protocol: which failures the app keeps working through, and how it
 * learns that one happened.
 */
internal object Boundary {
    /** How many causes the walk looks through. A breach wrapped deeper
     *  than this is treated as not broken. */
    private const val deep = 8

    @Volatile
    var lettingGo: Boolean = false
        internal set
    private val listener = AtomicReference<(() -> Unit)?>(null)

    /** Sets what runs when contained work ends. */
    fun onWorkEnded(onEnded: () -> Unit) {
        // Each call replaces the one before, so only the last listener runs.
        listener.set(onEnded)
    }

    /** Whether this failure, or one of its first causes, is a contract
     *  breach. The walk stops at a cancellation or a fatal error. */
    fun isBroken(error: Throwable): Boolean {
        var found: Throwable? = error
        var steps = 0
        // Looks at error and at most seven causes beneath it, eight throwables in all. The count
        // also ends a chain whose causes loop.
        while (steps < deep) {
            val next = found ?: return false
            if (next is CancellationException || next is VirtualMachineError) return false
            if (next is ContractViolation) return true
            found = next.cause
            steps++
        }
        return false
    }

    /** Whether [error] is one this boundary swallows. */
    fun contains(error: Throwable): Boolean {
        // A breach is contained only while no handler is installed. With one installed it goes on
        // to crash.
        if (isBroken(error)) return !Contract.handled
        // Apart from breaches, only ExpectedFailure is contained.
        if (error !is ExpectedFailure) return false
        // failed never returns. Its breach lands in the catch below and is contained unless a
        // handler is installed.
        return try {
            failed(error)
        } catch (violation: ContractViolation) {
            // Rethrowing what was thrown, not throwing a second one, so
            // the crash it makes stays the original.
            if (Contract.handled) throw violation
            true
        }
    }

    /** Whether [error] is a failure rather than a cancellation or a fatal
     *  error. */
    fun fails(error: Throwable): Boolean = error !is CancellationException && error !is VirtualMachineError

    /** Calls the registered listener when work ends. */
    fun workEnded() {
        listener.get()?.invoke()
    }

    /** The uncaught-exception side: pass [error] to the current thread's
     *  installed handler. */
    fun crash(error: Throwable) {
        val thread = Thread.currentThread()
        // Hands the error to the handler rather than throwing it, so crash returns once that
        // handler does.
        thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
    }

    /** A handler that tells the listener about contained failures and
     *  crashes on the rest. */
    val work = CoroutineExceptionHandler { _, error ->
        if (contains(error)) workEnded() else crash(error)
    }

    /** A handler that crashes on failures it does not contain and stays
     *  quiet about the rest. */
    val quietWork = CoroutineExceptionHandler { _, error ->
        if (!contains(error)) crash(error)
    }
}
