package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

/**
 * Runs the chat model's refresh, quietly abandoning it when it
 * throws a boundary signal. Any other failure still propagates.
 */
internal suspend fun ChatModel.refreshGuarded() {
    try {
        refresh()
    } catch (thrown: Throwable) {
        // Rethrow before acknowledging, so only a boundary signal reaches workEnded.
        if (!Boundary.contains(thrown)) throw thrown
        Boundary.workEnded()
    }
}
