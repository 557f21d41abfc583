/*
 * Manages the lifecycle of one account's conversation change feed. It tracks the selected history
 * range, per-range read workers, retry entries and owed heads, and reports connection changes to
 * an optional listener on the main thread. Workers run under a supervisor job: suspendFeed cancels
 * only its children so the feed can run again, while stop cancels the job itself, closes the wake
 * channels and gives up the history lease and registry entry. Losing the network tears down the
 * stream and workers; regaining it clears parked retries, calls launchRead for the selected range
 * and calls reconnect.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class ConversationFreshnessCoordinator private constructor(
    private val api: ChiefApi,
    private val holder: CoroutineScope,
    private val account: String,
    private val scope: CoroutineScope,
    private val store: ChatSavedHistory,
    private val listener: ChangeFeedListener?,
    private val lease: String,
    private val registryKey: String,
) {
    /**
     * A supervisor job, so one failed worker does not cancel its siblings.
     */
    private val job: CompletableJob = SupervisorJob()
    private val starting = AtomicBoolean()
    @Volatile private var leaseReady = CompletableDeferred<Boolean>()
    private val workers = ConcurrentHashMap<ChatSavedHistory.RangeKey, Work>()
    /**
     * Conflated channels keep at most one pending signal, so many trySend calls before a receive
     * count as one wake, and trySend never suspends.
     */
    private val historyWake = Channel<Unit>(Channel.CONFLATED)
    private val deliveryWake = Channel<Unit>(Channel.CONFLATED)
    private val backgroundProgress = Channel<Unit>(Channel.CONFLATED)
    private val retry = ConcurrentHashMap<ChatSavedHistory.RangeKey, Retry>()
    private val headLock = Any()
    /**
     * Guarded by headLock; insertion order is kept.
     */
    private val owedHeads = LinkedHashSet<ChatSavedHistory.RangeKey>()
    @Volatile private var selected: ChatSavedHistory.RangeKey? = null
    private var stream: Job? = null
    // Connection state as last announced to the listener; feedConnected fires only on changes.
    @Volatile private var announced = false
    @Volatile private var feedReady = false
    @Volatile private var running = false
    @Volatile private var networkAvailable = true
    private var rescanPending = false

    /**
     * Pairs a worker's job with whether it was launched for the selected range.
     */
    data class Work(val job: Job, val selected: Boolean)

    // Runs `tell` on the main thread, but only while the coordinator is still running.
    suspend fun announce(tell: (ChangeFeedListener) -> Unit) {
        val heard = listener ?: return
        /**
         * running is checked again after the dispatcher switch because stop can run in between,
         * and the listener must not hear anything after stop.
         */
        if (!running || !coroutineContext.isActive) return
        withContext(Dispatchers.Main.immediate) {
            if (running) tell(heard)
        }
    }

    /**
     * Deduplicates by state, e.g. two calls with false in a row reach feedConnected(false) at most
     * once.
     */
    suspend fun announce(connected: Boolean) {
        announce { heard ->
            if (announced != connected) {
                announced = connected
                heard.feedConnected(connected)
            }
        }
    }

    fun stop() {
        // Drop the registry entry only if it still points at this coordinator.
        registry.computeIfPresent(registryKey) { _, ref -> if (ref.get() === this) null else ref }
        store.revokeHistory(account, api.server.origin, lease)
        running = false
        // Any caller awaiting the lease resumes with false instead of waiting forever.
        leaseReady.complete(false)
        job.cancel()
        deliveryWake.close()
        historyWake.close()
        backgroundProgress.close()
        workers.clear()
        val heard = listener
        if (heard != null) {
            // announce would return early because running is already false, so the disconnect goes
            // through holder directly.
            holder.launch(Dispatchers.Main.immediate) {
                if (announced) {
                    announced = false
                    heard.feedConnected(false)
                }
            }
        }
        checkInvariant()
    }

    fun suspendFeed() {
        running = false
        feedReady = false
        stream = null
        // cancelChildren leaves job active, so new workers can still be launched under it later.
        job.cancelChildren()
        workers.clear()
        starting.set(false)
        val heard = listener
        if (heard != null) {
            holder.launch(Dispatchers.Main.immediate) {
                if (announced) {
                    announced = false
                    heard.feedConnected(false)
                }
            }
        }
        checkInvariant()
    }

    fun networkChanged(networkAvailable: Boolean) {
        // The new value is stored before the early return, so repeated calls with an unchanged
        // state do nothing.
        val changed = this.networkAvailable != networkAvailable
        this.networkAvailable = networkAvailable
        if (!changed) return
        if (networkAvailable) {
            // Retries parked until the network returns become due again.
            retry.entries.removeIf { it.value.at == Long.MAX_VALUE }
            val selected = this.selected
            if (selected != null) {
                launchRead(selected, true)
            }
            reconnect()
        } else {
            feedReady = false
            stream?.cancel()
            synchronized(workers) {
                for (work in workers.values) {
                    work.job.cancel()
                }
                workers.clear()
            }
            // announce suspends, so it runs in a launched coroutine.
            scope.launch { announce(false) }
        }
        historyWake.trySend(Unit)
    }

    fun reconcile() {
        if (!running) return
        synchronized(headLock) {
            // Both updates share headLock so a reader never sees the rescan flag without the
            // cleared set.
            rescanPending = true
            owedHeads.clear()
        }
        historyWake.trySend(Unit)
    }

    companion object {
        @JvmField
        val registry = ConcurrentHashMap<String, WeakReference<ConversationFreshnessCoordinator>>()
    }
}
