package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the work a freshly opened connection needs: a guarded refresh
 * launched in [scope], the load of the thread being opened, and, while
 * [connection] is still active, the load of the work presentation's thread.
 */
internal suspend fun ChatModel.openConnection(scope: CoroutineScope, connection: Int, opening: ChatThread?) {
    // Launched, not awaited, so the thread loads below run alongside the refresh.
    scope.launch { refreshGuardedAfterOpen() }
    try {
        opening?.load()
    } catch (signal: Throwable) {
        // A boundary signal only means the work is over; anything else is a real failure.
        if (!Boundary.contains(signal)) throw signal
        Boundary.workEnded()
    }
    // Checked after the first load suspends, so a connection superseded meanwhile skips this load.
    if (active(connection)) workPresentation?.thread?.load()
}
