/*
 * Suspending pass-through that returns FailureReports' latest problem text, or null.
 */
package ai.selrira.chief.app

import ai.selrira.chief.diagnostics.FailureReports

internal suspend fun latestProblemTextFetch(): String? = FailureReports.latestProblemText()
