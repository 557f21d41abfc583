/*
 * Decides when to read saved chat history ranges for one account from the server, and which ranges
 * to read. read turns a stored range into a Paint with its page. It marks the range quiet when it
 * is retained or has caught up to the known head. schedule walks the selected range, the due
 * ranges and the warm targets, and hands each to launchRead, which caps how many readers run at
 * once in workers. nextHistoryWake reports the shortest delay until any retry, reconcile, warm
 * read, speculative read or feed timeout is due, while speculativeAfter holds back non-selected
 * reads once spentBytes passes its budget.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ConversationOpenAccess
import android.os.SystemClock
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ConversationFreshnessCoordinator(
    @JvmField val api: ChiefApi,
    @JvmField val account: String,
    @JvmField val store: ChatSavedHistory,
    @JvmField val background: Boolean = false
) {
    /**
     * Records whether a reader serves the selected range, so that a selected read can displace a
     * speculative one for the same key.
     */
    data class Work(val job: Job, val selected: Boolean)

    /**
     * Created once per coordinator and passed to every store call made here.
     */
    @JvmField val lease: String = ChatSavedHistory.newChatLeaseToken()
    /**
     * SupervisorJob keeps one failing reader from cancelling the others running in scope.
     */
    @JvmField val job: CompletableJob = SupervisorJob()
    @JvmField val scope: CoroutineScope = CoroutineScope(job + Dispatchers.IO)
    @JvmField val workers = ConcurrentHashMap<ChatSavedHistory.RangeKey, Work>()
    @JvmField val retry = ConcurrentHashMap<ChatSavedHistory.RangeKey, Retry>()
    /**
     * Elapsed time at which schedule last launched each key; due ranges are served oldest first,
     * and the map is cleared wholesale past 64 entries.
     */
    @JvmField val lastServed = ConcurrentHashMap<ChatSavedHistory.RangeKey, Long>()
    @JvmField val inventoryMutex = Mutex()
    @JvmField val headLock = Any()
    /**
     * Guarded by headLock, and read together with rescanPending when nextHistoryWake computes the
     * reconcile delay.
     */
    @JvmField val owedHeads = LinkedHashSet<String>()
    @Volatile @JvmField var running = false
    @Volatile @JvmField var networkAvailable = false
    @Volatile @JvmField var usable = false
    @Volatile @JvmField var announced = false
    @Volatile @JvmField var selected: ChatSavedHistory.RangeKey? = null
    @Volatile @JvmField var selectedAliases: Set<String> = emptySet()
    @Volatile @JvmField var nextWarmRead = 0L
    @Volatile @JvmField var warmTargets: List<ChatSavedHistory.RangeKey> = emptyList()
    /**
     * These fields are not volatile; spentBytes and budgetBegan are read under synchronized(this)
     * in speculativeAfter.
     */
    @JvmField var nextReconcile = 0L
    @JvmField var nextDegradedRead = 0L
    @JvmField var rescanPending = false
    @JvmField var spentBytes = 0
    @JvmField var budgetBegan = 0L
    @Volatile @JvmField var feedReady = false
    @Volatile @JvmField var feedProgressAt = 0L

    suspend fun read(key: ChatSavedHistory.RangeKey): Paint? {
        // Returns null when the store has nothing for this key.
        val base = store.readRange(
            account,
            api.server.origin,
            lease,
            key,
            true
        ) ?: return null
        // For example, with known head 120, target 100 and cursor 120 the range is quiet, but with
        // cursor 110 it is not; a null head also makes it not quiet.
        val quiet = if (key.access == ConversationOpenAccess.RETAINED) {
            true
        } else if (!networkAvailable || !feedReady || !announced) {
            false
        } else {
            store.knownHead(account, api.server.origin, lease, base.copy, base.space)?.let { head ->
                base.cursor >= maxOf(head, base.target)
            } == true
        }
        // readPage runs on Dispatchers.Default instead of the IO scope.
        val page = withContext(Dispatchers.Default) { readPage(base) }
        return Paint(base, page, quiet)
    }

    fun launchRead(key: ChatSavedHistory.RangeKey, selected: Boolean) {
        if (!running || !networkAvailable) return
        val entry = retry[key]
        // Skip the read while its backoff time is still in the future.
        if ((entry?.at ?: 0L) > SystemClock.elapsedRealtime()) return
        // The job starts lazily so that it never runs unless it is admitted; a rejected job is
        // cancelled below.
        val job = scope.launch(start = CoroutineStart.LAZY) { readNext(key, selected) }
        var accepted = false
        synchronized(workers) {
            val current = workers[key]
            // A selected read may replace a speculative one for the same key; new keys
            // are admitted only while fewer than 3 (selected) or 2 (speculative) readers run.
            if ((current == null || (selected && !current.selected)) &&
                (current != null || workers.size < if (selected) 3 else 2)
            ) {
                workers[key] = Work(job, selected)
                // The displaced speculative reader is cancelled only after the new job has taken
                // its slot. For example, with two speculative readers running, a new speculative
                // key is refused, but a selected key is accepted because 2 < 3.
                current?.job?.cancel()
                accepted = true
            }
        }
        if (accepted) job.start() else job.cancel()
        checkInvariant()
    }

    fun dismiss(key: ChatSavedHistory.RangeKey) {
        // Only the currently selected key can be dismissed; its reader is cancelled as well.
        if (selected != key) return
        selected = null
        selectedAliases = emptySet()
        workers.remove(key)?.job?.cancel()
    }

    suspend fun schedule() {
        if (!running || !networkAvailable) return
        val current = selected
        val observed = SystemClock.elapsedRealtime()
        if (!background && current != null) {
            // Reconnect once the feed has made no progress for 65 seconds.
            if (observed - feedProgressAt >= 65_000) reconnect()
            // Without a ready feed, fall back to reading the selected range at most once a minute.
            if (!feedReady && current.selector.isEmpty() && observed >= nextDegradedRead) {
                nextDegradedRead = observed + 60_000
                // Drop an indefinite backoff so the fallback read is not blocked by it.
                retry[current]?.takeIf { it.at == Long.MAX_VALUE }?.let { retry.remove(current, it) }
                launchRead(current, true)
            }
        }
        // launchRead itself checks whether the selected range's backoff has expired.
        if (current != null && retry.containsKey(current)) launchRead(current, true)
        // Due ranges and warm reads are considered only once the feed is ready.
        if (!feedReady) return
        val dueRanges = store.dueRanges(account, api.server.origin, lease)
        for ((rangeKey, _) in dueRanges.sortedBy { lastServed[it.first] ?: 0L }) {
            var key = rangeKey
            // A due range whose target is an alias of the selected discussion is read as the selected key.
            if (current != null) {
                val alias = if (current.selector.isEmpty() &&
                    current.discussion == key.discussion &&
                    key.target.lowercase(Locale.ROOT) in selectedAliases
                ) current else null
                if (alias != null) key = alias
            }
            val entry = retry[key]
            // Launch only when the backoff has expired and no reader holds the key, and the key is
            // either the selected one or the speculative budget allows it.
            if ((entry?.at ?: 0L) <= observed && !workers.containsKey(key) &&
                (key == current || speculativeAfter(observed) <= observed)
            ) {
                lastServed[key] = observed
                launchRead(key, key == current)
            }
        }
        if (!background && usable && workers.size < 2 && observed >= nextWarmRead) {
            nextWarmRead = 0L
            val eligibleTargets = store.eligibleLatestTargets(account, api.server.origin, lease)
            // Start at most one warm read per schedule pass.
            val warm = warmTargets
                .firstOrNull { target ->
                    target != current && !workers.containsKey(target) &&
                        (retry[target]?.at ?: 0L) <= observed &&
                        target.target.lowercase(Locale.ROOT) !in eligibleTargets
                }
            if (warm != null) {
                val speculativeAt = speculativeAfter(observed)
                if (speculativeAt <= observed) launchRead(warm, false)
                // The next warm read comes at least 2 seconds later, or when the budget reopens if
                // that is later.
                nextWarmRead = maxOf(observed + 2_000, speculativeAt)
            }
        }
        if (lastServed.size > 64) lastServed.clear()
    }

    /** Delay until the next history wake, or null when offline or nothing is due. */
    fun nextHistoryWake(): Long? {
        if (!networkAvailable) return null
        val observed = SystemClock.elapsedRealtime()
        // Indefinite backoffs are left out, and non-selected keys count only once the feed is
        // ready.
        val readyRetry = retry.entries.asSequence()
            .filter { (key, entry) ->
                entry.at > observed && entry.at != Long.MAX_VALUE && (key == selected || feedReady)
            }
            .map { (_, entry) -> entry.at - observed }
            .minOrNull()
        val reconnect = synchronized(headLock) {
            // A reconcile wake is reported only while the inventory mutex is free and a rescan or
            // owed heads are pending, and it is never less than 1 ms.
            if (feedReady && !inventoryMutex.isLocked && (rescanPending || owedHeads.isNotEmpty())) {
                (nextReconcile - observed).coerceAtLeast(1L)
            } else {
                null
            }
        }
        val backgroundRead = (nextWarmRead - observed).takeIf { feedReady && it > 0L }
        val speculativeRead = speculativeAfter(observed).minus(observed).takeIf { feedReady && it > 0L }
        // For example, with feedProgressAt 10_000 and observed 70_000, the timeout is 5_000 ms.
        val degradedTimeout = (feedProgressAt + 65_000 - observed)
            .coerceAtLeast(1L)
            .takeIf { !background && selected != null }
        val fallback = (nextDegradedRead - observed).coerceAtLeast(1L)
            .takeIf { !background && !feedReady && selected?.selector?.isEmpty() == true }
        return listOfNotNull(
            readyRetry,
            reconnect,
            backgroundRead,
            speculativeRead,
            degradedTimeout,
            fallback
        ).minOrNull()
    }

    fun speculativeAfter(observed: Long): Long = synchronized(this) {
        // Once spentBytes exceeds 2_080_768, speculative reads wait until 60 seconds after
        // budgetBegan; for example, with budgetBegan 100_000 and observed 130_000 this returns
        // 160_000.
        if (spentBytes <= 2_080_768) observed else maxOf(observed, budgetBegan + 60_000)
    }

}
