package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ConversationHistoryBatch
import ai.selrira.chief.client.places.ConversationOpen
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.ThreadPage
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatSavedHistory.RangeKey
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

internal class ConversationFreshnessCoordinator(
    private val store: ChatSavedHistory, private val api: ChiefApi, private val account: String,
    private val background: Boolean = false,
    private val committed: suspend (String, String, ThreadPage, ConversationHistoryBatch?) -> Unit
) {
    private val job = SupervisorJob(); private val scope = CoroutineScope(job)
    private val lease: String = UUID.randomUUID().toString()
    @Volatile private var leaseReady = CompletableDeferred<Boolean>()
    private val workers = ConcurrentHashMap<RangeKey, Work>(); private val historyWake = Channel<Unit>(Channel.RENDEZVOUS)
    private val retry = ConcurrentHashMap<RangeKey, Retry>(); private val headLock = Any(); private val owedHeads = linkedSetOf<String>()
    @Volatile private var selected: RangeKey? = null; @Volatile private var selectedAliases: Set<String>? = null
    @Volatile private var usable = false; @Volatile private var running = false; @Volatile private var reconciledMissingSelection: RangeKey? = null
    /**
     * rescanPending and nextReconcile are guarded by headLock.
     */
    private var rescanPending = false; private var nextReconcile = 0L; @Volatile private var warmTargets: List<RangeKey>? = null

    data class Work(val job: Job, val selected: Boolean)

    // Hands a committed page to the callback on the main thread while the coordinator still runs.
    suspend fun publish(id: String, discussion: String, page: ThreadPage, batch: ConversationHistoryBatch?) {
        if (running && currentCoroutineContext().isActive) withContext(Dispatchers.Main.immediate) { committed(id, discussion, page, batch) }
    }

    suspend fun select(key: RangeKey, force: Boolean): Paint? {
        if (!leaseReady.await() || !running || !currentCoroutineContext().isActive) return null
        val oldKey = selected; selected = key; if (oldKey != key) selectedAliases = setOf(key.target.lowercase())
        // Switching cancels the old selection's running work.
        oldKey?.takeIf { it != key }?.let { workers.remove(it)?.job?.cancel() }
        // A retry whose time is Long.MAX_VALUE is cleared on a switch or a forced select, so the
        // key can be read again.
        if (oldKey != key || force) { retry[key]?.takeIf { it.at == Long.MAX_VALUE }?.let { retry.remove(key, it) }; reconciledMissingSelection = null }
        // Saved content is read first; a network read is launched behind it when needed.
        val saved = read(key); if (selected != key || !running) return null
        saved?.let { paint ->
            val live = listOfNotNull(key.target, paint.range.copy, paint.range.shared, paint.range.space).map { it.lowercase() }.toSet()
            selectedAliases = live
            workers.entries.forEach { (jobKey, work) ->
                if (jobKey != key && !work.selected && jobKey.discussion == key.discussion && jobKey.access == key.access && jobKey.target.lowercase() in live) {
                    // The two-argument remove cancels only if the map still holds this same Work,
                    // so a replacement started meanwhile keeps running.
                    if (workers.remove(jobKey, work)) work.job.cancel()
                }
            }
        }
        // Only the first saved paint flips usable and wakes the history actor; on a rendezvous
        // channel, trySend drops the wake when no receiver is waiting.
        if (saved != null && !usable) { usable = true; historyWake.trySend(Unit) }
        // Read again unless the saved range is confirmed and no refresh is forced.
        if (saved == null || !saved.confirmed || force) launchRead(key, true)
        return saved
    }

    // Records heads owed a reconcile; a null set or more than 200 heads falls back to a full rescan.
    fun owe(ids: Set<String>?, backoff: Long) {
        synchronized(headLock) {
            pre(backoff > 0L) { "a pause before it is read again" }
            // With 150 heads owed and 60 new, 210 exceeds 200, so the set is cleared and a rescan
            // is marked; once marked, further ids are not kept.
            if (ids == null || owedHeads.size + ids.size > 200) { rescanPending = true; owedHeads.clear() }
            else if (!rescanPending) owedHeads += ids
            // Each call resets the next reconcile to now plus this backoff.
            nextReconcile = SystemClock.elapsedRealtime() + backoff
        }
    }

    // Queues up to 32 distinct supported targets as live ranges for the history actor to warm.
    fun warm(targets: List<String>) {
        if (background) return
        warmTargets = targets
            .filter { ConversationOpen.supportsTarget(it) }
            .distinct()
            .take(32)
            .map { RangeKey(it, "", ConversationOpenAccess.LIVE) }
        // Wakes the history actor without suspending.
        historyWake.trySend(Unit)
    }

    suspend fun savedRoute(key: RangeKey): Any? =
        if (!leaseReady.await() || !running) null
        else store.readRange(account, api.server.origin, lease, key)

    // Searches saved history once the lease is ready; returns no matches when not running.
    suspend fun searchSaved(accessKey: String, shipName: String, placeTitle: String, query: String): ChatSavedHistory.SearchMatches {
        if (!leaseReady.await() || !running) return ChatSavedHistory.SearchMatches()
        // Running is checked again because it may have changed during the search.
        return store.search(account, api.server.origin, lease, accessKey, shipName, placeTitle, query)
            .takeIf { running } ?: ChatSavedHistory.SearchMatches()
    }

}
