package ai.selrira.chief.contract

import java.util.concurrent.CancellationException

/** Fails with a breach of [kind] when [condition] is false. [message] is
 *  only built on failure. */
internal fun check(kind: ContractKind, condition: Boolean, message: () -> String) {
    if (condition) return
    // message() is built only here, so a rule that holds never pays for it. With a handler
    // installed this call returns and the caller goes on.
    Contract.fail(ContractViolation(kind, message()))
}

/** A caller broke what we asked of it. */
internal fun pre(condition: Boolean, message: () -> String) = check(ContractKind.PRECONDITION, condition, message)

/** We did not deliver what we promised. */
internal fun post(condition: Boolean, message: () -> String): Unit = check(ContractKind.POSTCONDITION, condition, message)

/** We are in a state we said we could not be in. */
internal fun invariant(condition: Boolean, message: () -> String): Unit = check(ContractKind.INVARIANT, condition, message)

/** Turns [error] into a contract breach, tells it if it has not been
 *  told yet, and throws it. This function never returns.
 *
 *  Cancellations and fatal errors pass through untouched. */
internal fun failed(error: Throwable): Nothing {
    // Cancellations and fatal errors are rethrown as they are, never wrapped in a breach.
    if (error is CancellationException) throw error
    if (error is VirtualMachineError) throw error
    // Anything else becomes an invariant breach naming its type and
    // where in our own code it broke.
    val violation = error as? ContractViolation
        ?: ContractViolation(ContractKind.INVARIANT, "an unexpected error: ${error::class.java.name}${brokeAt(error)}", error)
    // A told breach isn't handed to fail again. With a handler installed fail returns, so the
    // throw below always happens.
    if (!violation.isTold) Contract.fail(violation)
    throw violation
}

/** Where in our own code it broke, from what the failure carries. */
private fun brokeAt(error: Throwable): String {
    // Takes the first frame in this app's own packages, giving something like " at
    // ai.selrira.chief.X.run:42". The result is empty when no frame is ours.
    val ours = error.stackTrace.firstOrNull { it.className.startsWith("ai.selrira.chief.") }
        ?: return ""
    return " at ${ours.className}.${ours.methodName}:${ours.lineNumber}"
}
