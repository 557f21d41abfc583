/*
 * Refreshes history heads. Each pass waits for a historyWake signal or a timeout, reads heads,
 * reschedules, and signals backgroundProgress when in the background.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.keepGoing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal fun ConversationFreshnessCoordinator.leaseWakeLoop(): suspend CoroutineScope.() -> Unit = {
    var wait: Long? = null
    keepGoing {
        while (isActive && running) {
            val delay = wait
            // A restarted pass reads heads right away instead of waiting for a wake.
            wait = 0L
            // The first pass blocks on historyWake. Later passes wait at most the nextHistoryWake
            // time, and a timeout gives null, which still proceeds to read heads.
            val wake = if (delay == null) historyWake.receiveCatching()
            else withTimeoutOrNull(delay) { historyWake.receiveCatching() }
            // A closed historyWake channel ends this run of the block.
            if (wake?.isClosed == true) return@keepGoing
            readHeads()
            schedule()
            if (background)
                backgroundProgress.trySend(Unit)
            wait = nextHistoryWake()
        }
    }
}
