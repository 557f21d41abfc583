/*
 * Snapshots the current problem details and files them on the IO dispatcher. It then writes the
 * id, the failure flag and the finished state into Compose state.
 */
package ai.selrira.chief.app

import ai.selrira.chief.diagnostics.ProblemDetails
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReportTask(
  reportId: MutableState<String?>,
  saveFailed: MutableState<Boolean>,
  saving: MutableState<Boolean>,
) {
  val details: ProblemDetails = ProblemDetails.current()
  val id: String? = withContext(Dispatchers.IO) {
    reportProblemTask(details = details)
  }
  reportId.value = id
  // The flag comes from the id stored just above, so a null id marks the save as failed.
  saveFailed.value = reportId.value == null
  saving.value = false
}
