/*
 * Suspending pass-through that looks up the status of problem id, or returns null.
 */
package ai.selrira.chief.app

import ai.selrira.chief.diagnostics.FailureReports
import ai.selrira.chief.diagnostics.FailureReports.ProblemStatus

internal suspend fun problemStatusObserver(id: String): ProblemStatus? = FailureReports.problemStatus(id)
