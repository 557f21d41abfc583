/*
 * Fetches conversation history pages for one range key, merges them with the saved range and
 * commits them to the store, while recording per-key retry deadlines for pending, rejected or
 * failing fetches. The volatile fields running, networkAvailable, selected and warmTargets gate
 * and shape each pass, and the retry and workers maps are shared across calls. hydrate runs up to
 * eight fetch-and-commit rounds. Each round needs a fresh admission token and a fresh read of the
 * stored range. It returns the painted result once the server reports no more pages, returns null
 * when stopped, rejected or out of rounds, and rethrows failures unless the hydration is for the
 * selection.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.conversationHistory
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatSavedHistory.RangeKey
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

internal class ConversationFreshnessCoordinator(
    val api: ChiefApi,
    val account: String,
    val lease: String,
    val store: ChatSavedHistory,
) {
    data class Reservation(val started: Long, val bytes: Int)

    @Volatile var running = false
    /**
     * Weakly held lanes per range key; here only consulted so that keys with a live worker are
     * spared when the retry map is trimmed.
     */
    val workers = ConcurrentHashMap<RangeKey, WeakReference<Dispatcher.Lane>>()
    /**
     * Conflated, so repeated wakes collapse into one pending signal and trySend never suspends.
     */
    val deliveryWake = Channel<Unit>(capacity = Channel.CONFLATED)
    /**
     * Per-key retry deadlines, measured on the elapsedRealtime clock in milliseconds.
     */
    val retry = ConcurrentHashMap<RangeKey, Retry>()
    @Volatile var selected: RangeKey? = null
    /**
     * Lowercased set of target, copy, shared and space, filled only when the selected key hydrates
     * with an empty selector.
     */
    @Volatile var selectedAliases: Set<String>? = null
    @Volatile var usable = false
    @Volatile var committedPages = 0
    /**
     * Remembers the missing selection already reconciled, so NOT_FOUND triggers reconcile at most
     * once per key.
     */
    @Volatile var reconciledMissingSelection: RangeKey? = null
    @Volatile var warmTargets: List<RangeKey> = emptyList()
    @Volatile var networkAvailable = false

    suspend fun hydrate(
        key: RangeKey,
        selectedHydration: Boolean,
        repair: Boolean,
        maxPages: Int,
    ): Paint? {
        pre(maxPages in 1..100) { "maxPages must be within 1..100" }
        // An empty discussion is sent as null rather than as an empty string.
        val requestDiscussion = key.discussion.takeIf { it.isNotEmpty() }
        var replaceIncompatible = false
        var lastFailure: ChiefError? = null
        try {
            // One pass fetches at most eight pages.
            repeat(8) {
                // Checks for cancellation at the start of each round, before any store or network
                // work.
                currentCoroutineContext().ensureActive()
                if (!running || !networkAvailable) return null
                // Without an admission token nothing can be committed, so the pass ends at once.
                val token = store.admission(account, api.server.origin, lease) ?: return null
                val stored = store.readRange(account, api.server.origin, lease, key)
                // A stored range is only used as an incremental base for a plain LIVE range that
                // is not being replaced; otherwise the fetch starts from key.target with no prior
                // cursor or incarnation.
                val existing = stored
                    ?.takeUnless { replaceIncompatible || key.selector.isNotEmpty() ||
                        key.access != ConversationOpenAccess.LIVE }
                val expectedStart = existing?.let {
                    store.replayStart(account, api.server.origin, lease, it)
                }
                // Repair fetches need a reservation, and without one the pass gives up; other
                // fetches declare a fixed 17 MiB expected size.
                val reservation = if (repair) reserve() ?: return null else null
                val fetched = try {
                    // The selector prefix picks the cursor kind: "page:abc" gives afterCursor
                    // "abc" and aroundCursor null, while an empty selector sends neither.
                    api.chat.conversationHistory(
                        copy = existing?.copy ?: key.target,
                        account = account,
                        discussion = requestDiscussion,
                        access = key.access,
                        afterCursor = key.selector.removePrefix("page:").takeIf { key.selector.startsWith("page:") },
                        aroundCursor = key.selector.removePrefix("around:")
                            .takeIf { key.selector.startsWith("around:") },
                        priorExpectedThrough = expectedStart,
                        priorAccessSpace = existing?.space,
                        priorAccessGeneration = existing?.incarnation,
                        maxPages = maxPages,
                        repairAbsence = repair,
                        expectedResponseBytes = reservation?.bytes ?: (17 * 1024 * 1024),
                    )
                } catch (failure: ChiefError) {
                    // A changed binding drops the stored incarnation and refetches from scratch.
                    if (existing != null && failure.reason == "history_binding_changed") {
                        // Drops the stale incarnation, clears the published page when this is the
                        // selected hydration, and makes the next round fetch without that base.
                        store.removeIncarnation(account, api.server.origin, lease, existing)
                        if (selectedHydration) {
                            publish(existing.copy, key.discussion, null, null)
                        }
                        replaceIncompatible = true
                        return@repeat
                    }
                    throw failure
                }
                // Settles the reservation with the bytes actually received, before the batch is
                // merged.
                reservation?.let { settle(it, fetched.receivedBytes) }
                val incoming = try {
                    // A delta batch older than the stored one is ignored: with a stored cursor of
                    // 40 and a batch cursor of 35, the stored canonical is kept.
                    if (!fetched.batch.snapshot && stored != null && fetched.batch.cursor < stored.cursor) {
                        stored.canonical
                    } else {
                        fetched.batch.canonical(stored?.canonical)
                    }
                } catch (failure: ChiefError) {
                    // An unreadable delta on top of an existing base is retried as a full
                    // replacement in the next round instead of failing.
                    if (existing != null && !fetched.batch.snapshot && failure.code == ChiefError.Code.UNREADABLE) {
                        replaceIncompatible = true
                        return@repeat
                    }
                    throw failure
                }
                if (!running) return null
                // The store can reject the commit; in that case the key is retried after 5 s
                // unless the coroutine was cancelled.
                if (!store.commitRange(account, api.server.origin, lease, key, stored, fetched, incoming,
                        token, replaceIncompatible, selected)) {
                    if (currentCoroutineContext().isActive) {
                        retry[key] = Retry(SystemClock.elapsedRealtime() + 5_000)
                    }
                    return null
                }
                committedPages++
                val painted = read(key) ?: return null
                // caughtUp needs no further pages, nothing pending, and the committed cursor at or
                // past the server's history head.
                val painted2 = painted.copy(
                    caughtUp = !fetched.batch.more && !fetched.pending &&
                        painted.range.cursor >= fetched.historyHead,
                    fresh = true,
                )
                if (selectedHydration && key.selector.isEmpty()) {
                    if (key == selected) {
                        usable = true
                        selectedAliases = listOfNotNull(key.target, fetched.copy, fetched.shared, fetched.space)
                            .map { it.lowercase(Locale.ROOT) }.toSet()
                    }
                    publish(fetched.copy, key.discussion, painted2.page, fetched.batch)
                }
                // A current shared result reconciles when the store has no known head for it, then
                // wakes delivery.
                if (fetched.current && fetched.shared != null) {
                    if (store.knownHead(account, api.server.origin, lease, fetched.copy, fetched.space) == null) {
                        reconcile()
                    }
                    deliveryWake.trySend(Unit)
                }
                if (!fetched.batch.more) {
                    if (fetched.pending) {
                        // Attempts reset to 1 whenever the cursor advanced; otherwise they grow up
                        // to 5. For a non-repair selected key the delay doubles from 500 ms, so
                        // attempt 3 waits 2000 ms and attempt 5 is capped from 8000 ms to 5000 ms.
                        val attempts = if (stored == null || painted.range.cursor > stored.cursor) 1
                        else minOf(((retry[key]?.attempts ?: 0) + 1), 5)
                        val delay = if (!repair && key == selected) {
                            minOf(5_000L, 500L shl (attempts - 1))
                        } else 5_000L
                        retry[key] = Retry(SystemClock.elapsedRealtime() + delay, fetched.historyHead,
                            attempts)
                    } else {
                        retry.remove(key)
                    }
                    return painted2
                }
                // A full round succeeded, so later rounds may again use the stored range as their
                // base.
                replaceIncompatible = false
                yield()
            }
        } catch (failure: ChiefError) {
            lastFailure = failure
        } catch (failure: Throwable) {
            if (Boundary.fails(failure)) {
                // Backoff is 2 s doubled per attempt and capped at 60 s; attempt 6 gives 64 s,
                // which is cut to 60 s.
                val attempts = minOf((retry[key]?.attempts ?: 0) + 1, 6)
                retry[key] = Retry(SystemClock.elapsedRealtime() + minOf(60_000L, 2_000L shl (attempts - 1)),
                    attempts = attempts)
                if (selectedHydration && key == selected && running) {
                    withContext(Dispatchers.Main.immediate) { main.hydrateBackoff(key) }
                }
            }
            throw failure
        }
        // Null here means the eight rounds ran out without a recorded failure.
        val failure = lastFailure ?: return null
        currentCoroutineContext().ensureActive()
        if (failure.isTransient) {
            val now = SystemClock.elapsedRealtime()
            val base = maxOf(5_000L, failure.retryAfterMillis ?: 0L)
            // The delay is coerced so that adding it to now cannot overflow past Long.MAX_VALUE.
            retry[key] = Retry(now + base.coerceAtMost(Long.MAX_VALUE - 1 - now))
        } else if (selectedHydration) {
            retry[key] = Retry(Long.MAX_VALUE)
        }
        // Trims at most one entry per call, and never the selection, a warm target or a key with a
        // worker.
        if (retry.size > 128) {
            retry.keys.firstOrNull {
                it != selected && it !in warmTargets && !workers.containsKey(it)
            }?.let { retry.remove(it) }
        }
        if (key == selected && running && networkAvailable) {
            withContext(Dispatchers.Main.immediate) { main.hydrateRetry(selectedHydration, key, failure) }
        }
        if (failure.endsSession) {
            suspendFeed()
        } else if (failure.code == ChiefError.Code.NOT_FOUND && !repair && key == selected &&
            reconciledMissingSelection != key) {
            // Reconcile only once per missing selection.
            reconciledMissingSelection = key
            reconcile()
        }
        // Non-selected hydrations surface the failure to their caller, while selected ones report
        // it through main and return null.
        if (!selectedHydration) throw failure
        return null
    }

}
