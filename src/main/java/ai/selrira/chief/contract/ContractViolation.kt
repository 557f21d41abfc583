package ai.selrira.chief.contract

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A failed contract, thrown.
 *
 * An [Error], not an [Exception].
 */
class ContractViolation(
    /** The kind of promise that did not hold. */
    val kind: ContractKind,

    /** What the failing check reports. */
    message: String,

    /** The cause of this failure, when there is one. */
    cause: Throwable? = null,
) : Error(
    "${kind.word} failed: $message",
    cause,
) {
    /**
     * Atomic, so that when several threads race to tell this failure, exactly one caller's
     * takeTelling returns true.
     */
    private val told = AtomicBoolean(false)

    /** Whether this failure has been told yet. */
    val isTold: Boolean
        get() = told.get()

    /** Marks this failure as told; true only for the first caller to do so. */
    internal fun takeTelling(): Boolean = told.compareAndSet(false, true)
}
