/*
 * Passes the details to FailureReports.reportProblem and returns its id. saveReportTask treats
 * null as a failure.
 */
package ai.selrira.chief.app

import ai.selrira.chief.diagnostics.FailureReports
import ai.selrira.chief.diagnostics.ProblemDetails

internal suspend fun reportProblemTask(details: ProblemDetails): String? = FailureReports.reportProblem(details)
