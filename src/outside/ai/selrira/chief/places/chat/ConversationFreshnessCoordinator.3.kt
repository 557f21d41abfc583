/*
 * Keeps an account's saved chat history in step with a live change feed. startLease claims history
 * in the store, restores the stored cursor and, when feed is set, opens the stream through
 * reconnect. Each streamed frame goes to change, which stores the cursor under feedPersistence
 * before updating the owed heads or the rescan flag under headLock, then wakes historyWake and
 * notifies listeners. Coroutines in scope release the history claim on cancellation and report
 * degraded if the feed does not connect within FEED_CONNECT_TIMEOUT_MS.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChangeFrame
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.contract.pre
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ConversationFreshnessCoordinator(
    private val api: ChiefApi,
    private val account: String,
    private val store: ChatSavedHistory,
    private val feed: Boolean,
    private val lease: String,
    private val job: CompletableJob,
    private val scope: CoroutineScope,
) {
    private val headLock = Any()
    /**
     * Heads whose history still needs reconciling, in insertion order with duplicates merged;
     * cleared whenever a full rescan is scheduled.
     */
    private val owedHeads = LinkedHashSet<ConversationHead>()
    private var rescanPending = false
    /**
     * Elapsed-realtime millis before which reconciliation should wait; 0 means no wait.
     */
    private var nextReconcile = 0L

    @Volatile
    private var cursor: String? = null

    @Volatile
    private var running = false

    @Volatile
    private var feedReady = false

    @Volatile
    private var networkAvailable = true

    @Volatile
    private var feedProgressAt = 0L

    /**
     * Completed when startLease finishes setup; the connect watchdog waits on it.
     */
    @Volatile
    private var leaseReady = CompletableDeferred<Boolean>()
    private var stream: Job? = null
    /**
     * Conflated, so several wakes sent before a reader takes one merge into a single pending
     * signal.
     */
    private val historyWake = Channel<Unit>(Channel.CONFLATED)
    private val feedPersistence = Mutex()

    suspend fun change(frame: ChangeFrame, snapshotRequired: Boolean) {
        pre(ChangeFrame.isCursor(frame.cursor)) { "the signed account feed carries an exact resume coordinate" }
        val history = ChangeRoute.of(frame.entries).history
        // A full snapshot is needed when either the frame or the caller asks for one.
        val full = frame.snapshotRequired || snapshotRequired
        val requiresReconciliation = full || history.isNotEmpty()
        feedPersistence.withLock {
            // The feed cursor is persisted before any listener is notified.
            val persisted = store.persistFeed(
                account,
                api.server.origin,
                lease,
                frame.cursor,
                requiresReconciliation,
            )
            // Throwing here leaves the in-memory cursor unchanged, so no listener hears of a frame
            // whose cursor wasn't stored.
            if (!persisted) throw ChiefError(ChiefError.Code.UNAVAILABLE, "This device couldn't save conversation updates.")
            cursor = frame.cursor
            if (requiresReconciliation) {
                synchronized(headLock) {
                    // Above 200 heads, a full rescan replaces per-head tracking: 150 owed plus 60
                    // new is 210, so the set is dropped.
                    if (full || owedHeads.size + history.size > 200) {
                        rescanPending = true
                        owedHeads.clear()
                        nextReconcile = 0L
                    } else if (!rescanPending) {
                        // Only the first head added to an empty set starts the 250 ms wait. Later
                        // heads join that wait instead of pushing it back, and maxOf keeps any
                        // later deadline.
                        if (owedHeads.isEmpty()) nextReconcile = maxOf(nextReconcile, SystemClock.elapsedRealtime() + 250)
                        // While a rescan is pending, no heads are tracked.
                        owedHeads.addAll(history)
                    }
                }
            }
        }
        if (requiresReconciliation) historyWake.trySend(Unit)
        if (full) announce { it.snapshotRequired() } else if (frame.entries.isNotEmpty()) announce { it.changed(frame) }
    }

    suspend fun startLease() {
        // If the claim is refused or the job is no longer active, the coordinator stops without
        // starting.
        if (!store.beginHistory(account, api.server.origin, lease) || !job.isActive) {
            stop()
            return
        }
        running = true
        cursor = store.feedState(account, api.server.origin, lease)?.first
        // Without the feed, the lease is ready at once and no stream or watchers start.
        if (!feed) {
            leaseReady.complete(true)
            return
        }
        reconnect()
        leaseReady.complete(true)
        scope.launch {
            var lost = false
            try { awaitCancellation() } finally {
                // Release the history claim once the scope is cancelled.
                withContext(NonCancellable) {
                    lost = !store.finishHistory(account, api.server.origin, lease)
                    if (lost) synchronized(headLock) {
                        rescanPending = true
                        owedHeads.clear()
                        historyWake.trySend(Unit)
                    }
                }
                if (lost) scope.launch { announce { it.interrupted() } }
            }
        }
        // Holder written inside the timeout block and read after it.
        val connectedSeen = Ref.BooleanRef()
        scope.launch {
            withTimeoutOrNull(FEED_CONNECT_TIMEOUT_MS) {
                leaseReady.await()
                // Polls every 250 ms until the feed first reports ready or the coordinator stops.
                while (running && !feedReady) delay(250)
                connectedSeen.element = feedReady
            }
            if (running && !connectedSeen.element) announce { it.degraded() }
        }
        checkInvariant()
    }

    fun reconnect() {
        // Does nothing while offline.
        if (!networkAvailable) return
        if (!running) {
            if (job.isActive) scope.launch { start() }
            return
        }
        // Cancels the earlier stream so that only one feed connection runs.
        stream?.cancel()
        feedReady = false
        feedProgressAt = SystemClock.elapsedRealtime()
        stream = scope.launch {
            var attempt = 0
            var degraded = 0
            announce(false)
            keepGoing {
                try {
                    feedReady = false
                    // Reads the stored cursor only when none is held in memory.
                    cursor = cursor ?: feedPersistence.withLock { store.feedState(account, api.server.origin, lease) }?.first
                    api.plan.changeFeed(account, cursor, {
                        feedReady = true
                        feedProgressAt = SystemClock.elapsedRealtime()
                    }) { change(it, false) }
                } catch (failed: ChiefError) {
                    // A conflicting cursor can't be resumed: drop it and rescan history.
                    if (failed.code != ChiefError.Code.CONFLICT) throw failed
                    // Clearing the stored feed state and zeroing nextReconcile lets the rescan run
                    // at once.
                    rescanPending = true
                    cursor = null
                    feedPersistence.withLock { store.clearFeed(account, api.server.origin, lease) }
                    nextReconcile = 0
                    historyWake.trySend(Unit)
                }
                // A reconnected notice is sent only after degraded was reported.
                if (feedReady) {
                    if (degraded > 0) announce { it.reconnected(true) }
                    attempt = 0
                    degraded = 0
                } else if (++attempt == 4) {
                    degraded = 1
                    announce { it.degraded() }
                }
            }
        }
    }
}
