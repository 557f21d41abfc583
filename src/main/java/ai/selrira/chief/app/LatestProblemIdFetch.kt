/*
 * Suspending pass-through that returns FailureReports' latest problem id, or null.
 */
package ai.selrira.chief.app

import ai.selrira.chief.diagnostics.FailureReports

internal suspend fun latestProblemIdFetch(): String? = FailureReports.latestProblemId()
