/*
 * Sends delivery receipts. Each wake on deliveryWake drains pending receipt batches from the
 * store, reports each one through sync with read set to false, and then acknowledges it. A
 * session-ending error suspends the feed, and a transient error schedules a delayed retry wake.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.keepGoing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal fun ConversationFreshnessCoordinator.deliveryLoop(broke: Ref.BooleanRef): suspend CoroutineScope.() -> Unit = {
    keepGoing {
        if (broke.element)
            deliveryWake.trySend(Unit)
        // The flag is never cleared here, so any later run of this block with the same flag posts
        // its own wake and retries pending receipts.
        broke.element = true
        for (wake in deliveryWake) {
            try {
                // Drain every pending batch before waiting for the next wake.
                while (isActive && running && networkAvailable) {
                    val pending = store.pendingReceipts(account, api.server.origin, lease)
                    if (pending == null || pending.second.isEmpty()) break
                    sync.receipt(pending.first, pending.second, read = false)
                    // Acknowledging only after sync.receipt returns means a batch that throws
                    // stays pending for the next wake.
                    store.acknowledgeReceipts(account, api.server.origin, lease, pending.first, pending.second)
                }
            } catch (error: ChiefError) {
                if (error.endsSession) {
                    suspendFeed()
                    return@keepGoing
                }
                if (error.isTransient && feedReady) {
                    // The wait is at least 5 s: a retryAfterMillis of 2000 waits 5000 ms, 12000
                    // waits 12000 ms, and null waits 5000 ms.
                    delay(maxOf(5_000L, error.retryAfterMillis ?: 0L))
                    if (feedReady)
                        deliveryWake.trySend(Unit)
                }
            }
        }
    }
}
