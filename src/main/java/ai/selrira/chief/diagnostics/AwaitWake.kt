package ai.selrira.chief.diagnostics

/**
 * Waits for a wake on [FailureReports.wake].
 */
internal suspend fun awaitWake() {
    // Suspends until a wake arrives; each receive consumes one wake.
    FailureReports.wake.receive()
}
