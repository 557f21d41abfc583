package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.ThreadRunSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.showRun
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

/**
 * Load the filed outcome for one ThreadRunSummary. A null api marks it failed.
 */
internal suspend fun loadChatRunSummaryFiled(
    api: ChiefApi?,
    filed: MutableState<FiledRead>,
    summary: ThreadRunSummary,
) {
    // A loaded result is kept, while Failed or earlier states are read again.
    if (filed.value is FiledRead.Got) return
    if (api == null) { filed.value = FiledRead.Failed; return }
    filed.value = FiledRead.Reading
    try {
        val read = placeAttempt { api.agentsPlace.showRun(summary.cycleId) }
        val value: AgentRunDetail? = read.value
        // A missing detail counts as Failed, not as an empty outcome.
        filed.value = if (value != null) FiledRead.Got(value.filed) else FiledRead.Failed
    } catch (c: Throwable) {
        // Don't leave the state stuck on Reading when the boundary reports a failure.
        if (Boundary.fails(c)) {
            try {
                if (filed.value is FiledRead.Reading) filed.value = FiledRead.Failed
            } catch (inner: Throwable) {
                // Only boundary-contained errors from the state write are swallowed.
                if (!Boundary.contains(inner)) throw inner
            }
        }
        // The original error always propagates, even after the state is marked Failed.
        throw c
    }
}
