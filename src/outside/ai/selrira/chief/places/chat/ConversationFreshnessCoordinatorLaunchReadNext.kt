/*
 * Runs one hydrate for a range key while holding a permit from a gate, then removes its worker
 * entry and wakes the history loop.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

private suspend fun ConversationFreshnessCoordinator.readNext(
    scope: CoroutineScope,
    selectedWork: Boolean,
    mapKey: ChatSavedHistory.RangeKey
) {
    // Selected work takes selectedSlot, while all other work shares backgroundSlots.
    val gate = if (selectedWork) selectedSlot else backgroundSlots
    try {
        gate.acquire()
        // The release sits in the inner finally so that it runs only after acquire has succeeded.
        try {
            hydrate(mapKey, selectedWork, !selectedWork)
        } finally {
            gate.release()
        }
    } finally {
        // This runs even on failure or cancellation. The remove call drops the entry only if it
        // still equals this job's Work, so a newer worker for the same key is kept.
        workers.remove(mapKey, ConversationFreshnessCoordinator.Work(scope.coroutineContext.job, selectedWork))
        historyWake.trySend(Unit)
    }
}
