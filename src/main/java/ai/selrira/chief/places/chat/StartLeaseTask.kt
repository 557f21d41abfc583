package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import kotlinx.coroutines.CompletableDeferred

internal class StartLeaseTask(private val coordinator: ConversationFreshnessCoordinator, private val ready: CompletableDeferred<Boolean>) {
    /**
     * Starts the lease. Whatever the outcome, `ready` is completed with
     * false; a boundary failure also starts the coordinator again before
     * the failure is rethrown.
     */
    suspend fun run() {
        try {
            coordinator.startLease()
        } catch (error: Throwable) {
            // Completing is a no-op once done, so this false stands before the rethrow.
            ready.complete(false)
            if (Boundary.fails(error)) coordinator.startAgain()
            throw error
        } finally {
            // On success `ready` is also completed with false here.
            ready.complete(false)
        }
    }
}
