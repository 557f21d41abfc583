package ai.selrira.chief.diagnostics

import ai.selrira.chief.contract.keepGoing

/**
 * Keeps sending when asked, through [keepGoing].
 */
internal suspend fun startSending() {
    // Repeats sendWhenAsked through keepGoing rather than sending once here.
    keepGoing { FailureReports.sendWhenAsked() }
}
