package ai.selrira.chief.diagnostics

// The outcome of one send attempt.
sealed interface SendOutcome {
    // Fully drained — stop sending.
    data object Done : SendOutcome

    // Loop immediately with another batch.
    data object More : SendOutcome

    // Try again later; `afterMillis` is the suggested delay when known,
    // null otherwise.
    class Later(val afterMillis: Long?) : SendOutcome

    // Don't send now.
    data object NotNow : SendOutcome
}
