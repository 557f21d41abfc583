package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

/**
 * Like [ChatModel.refreshGuarded], for the refresh launched when a connection
 * opens: a boundary signal ends the work quietly, any other failure propagates.
 */
internal suspend fun ChatModel.refreshGuardedAfterOpen() {
    try {
        refresh()
    } catch (signal: Throwable) {
        // A failure rethrown here surfaces through the scope that launched this refresh, not
        // through openConnection.
        if (!Boundary.contains(signal)) throw signal
        Boundary.workEnded()
    }
}
