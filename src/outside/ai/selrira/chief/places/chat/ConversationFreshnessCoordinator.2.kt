/*
 * Serves chat message ranges from saved history, fetching them over the network when asked to, and
 * holds a single "places-watch" lease that gates live updates. start() acquires the lease in a
 * background coroutine and completes leaseReady. range() waits on that deferred, so it suspends
 * until a start attempt finishes and returns null when the lease was not obtained. Volatile flags
 * (running, networkAvailable, selected) are shared between these paths. startAgain() schedules a
 * reconnect after a pause.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.contract.RestartPause
import ai.selrira.chief.places.chat.ChatSavedHistory.RangeKey
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ConversationFreshnessCoordinator(
    private val store: ChatSavedHistory,
    private val api: PlacesApi,
    private val live: PlacesLiveSurface,
    private val session: ChiefSession,
    private val retry: PlacesConnectionRetry,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val job = scope.coroutineContext[Job] as CompletableJob
    /**
     * Shares the job of scope, so cancelling that job also cancels work on this UI-dispatcher
     * scope.
     */
    private val holder = CoroutineScope(job + UiStateDispatcher)
    /**
     * Completes true once the lease is held and live updates have started, and false on any failed
     * or cancelled attempt.
     */
    @Volatile private var leaseReady = CompletableDeferred<Boolean>()
    private val starting = AtomicBoolean()
    private val workers = ConcurrentHashMap<RangeKey, Work>()
    /**
     * Has a single permit, so fetches started by range() run one at a time.
     */
    private val selectedSlot = Semaphore(1)
    private val startPause = RestartPause()
    @Volatile private var running = false
    @Volatile private var selected: RangeKey? = null
    @Volatile private var selectedAliases: Set<String>? = null
    @Volatile private var networkAvailable = false

    data class Work(
        val job: Job,
        val selected: Boolean,
    )

    // Serves a range from saved history; when allowed, falls back to hydrating it over the network.
    @Throws(ChiefError::class)
    suspend fun range(key: RangeKey, allowHydration: Boolean, limit: Int): Paint? {
        if (!leaseReady.await() || !running) return null
        /**
         * Selecting "around:M2" after "around:M1" resets the aliases to the lowercased target and
         * cancels the worker for the old key.
         */
        if (key.selector.startsWith("around:")) {
            val previous = selected
            selected = key
            if (previous != key) selectedAliases = setOf(key.target.lowercase(Locale.ROOT))
            if (previous != null && previous != key) workers.remove(previous)?.job?.cancel()
        }
        val cached = read(key) ?: return if (!allowHydration || !running) null else {
            // A live around: range can be served from the saved range without a selector
            // when that range already holds the anchor message.
            if (key.access == ConversationOpenAccess.LIVE && key.selector.startsWith("around:")) {
                val fill = read(key.copy(selector = ""))
                // For "around:AbC" this yields "abc", which is compared against the message ids in
                // the saved unselected range.
                val needed = key.selector.removePrefix("around:").lowercase(Locale.ROOT)
                if (fill != null && fill.page?.messages?.any { it.id == needed } == true) return fill
            }
            // Throws rather than returning null, so callers can tell "offline" apart from "not
            // available".
            if (!networkAvailable) {
                throw ChiefError(ChiefError.Code.OFFLINE, "Messages are not saved on this device.")
            }
            return selectedSlot.withPermit { hydrate(key, fetch = false, limit = limit) }
        }
        return cached
    }

    suspend fun start() {
        if (!job.isActive) {
            leaseReady.complete(false)
            return
        }
        // A concurrent caller waits on the attempt already in flight instead of launching a second
        // one.
        if (!starting.compareAndSet(false, true)) {
            leaseReady.await()
            return
        }
        // A deferred that completed false is replaced so waiters see the new attempt. One that
        // completed true is kept.
        if (leaseReady.isCompleted) {
            if (!leaseReady.await()) {
                leaseReady = CompletableDeferred()
            }
        }
        val attempt = leaseReady
        scope.launch {
            var leased = false
            try {
                val acquired = session.acquireLease(
                    holderId = "places-watch",
                    ttlMillis = 20_000L,
                )
                leased = acquired.held
                if (!leased) return@launch
                if (!currentCoroutineContext().isActive) return@launch
                running = true
                live.start(store, currentCoroutineContext())
                networkAvailable = true
                startPause.enabled = true
                retry.reset()
                // Reopens the current selection using its saved range, off the start path.
                selected?.let { key -> scope.launch { afterOpen(key, read(key)) } }
                warmDetail()
                // Completed before the heartbeat starts so that waiting callers resume. The
                // finally block uses isCompleted to decide on teardown.
                attempt.complete(true)
                startHeartbeat()
            } finally {
                starting.set(false)
                if (!leased) {
                    running = false
                    attempt.complete(false)
                } else if (!currentCoroutineContext().isActive || !attempt.isCompleted) {
                    running = false
                    live.stop()
                    session.releaseLease("places-watch")
                }
            }
        }.invokeOnCompletion {
            // Ensures waiters never hang if the coroutine ends without reaching its own completion
            // calls.
            attempt.complete(false)
        }
        leaseReady.await()
    }

    fun startAgain() {
        suspendFeed()
        holder.launch {
            // Reconnects only if no other start succeeded during the pause.
            delay(startPause.after(0L))
            if (!running) reconnect()
        }
    }

}
