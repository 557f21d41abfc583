package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingFold

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CommandUse
import ai.selrira.chief.client.places.Waiting
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingGroup
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.sync.SyncMutationOp
import ai.selrira.chief.theme.HeldAllowWords
import ai.selrira.chief.theme.HeldAllows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The Waiting sheet's read, its answer, its undo, and the counts they settle.
 */
public class WaitingModel {

    /** The list the sheet answers from, or null before the first read. */
    public var waiting: Waiting? by mutableStateOf(null)
        private set

    /** A failure the sheet speaks, or null. */
    public var failure: ChiefError? by mutableStateOf(null)
        private set

    /** Items whose answer is on its way — duplicates are not sent. */
    public var answering: Set<String> by mutableStateOf(emptySet())
        private set

    /** Items the door refused, with the refusal. */
    public var refused: Map<String, ChiefError> by mutableStateOf(emptyMap())
        private set

    public var notice: String? by mutableStateOf(null)

    public var reviewing: String? by mutableStateOf(null)

    public var queue: DraftQueue? by mutableStateOf(null)

    /**
     * Bumped only by reset(). Every suspending step captures it first and settles nothing if it
     * has changed by the time the step resumes.
     */
    private var generation: Long = 0

    /** The sync engine the list is read through, or null to read it directly. */
    public var sync: SyncEngine? = null

    /** The door wants an update: the tool is missing or unknown. */
    public val needsUpdate: Boolean
        get() = failure?.status == 404 || failure?.code == ChiefError.Code.UNKNOWN_TOOL

    public suspend fun load(api: ChiefApi, counts: PlaceCounts): Unit {
        val load = generation
        val engine = sync
        if (waiting == null && engine != null) {
            // The locally kept list stands in while the read is in flight.
            val kept = kept(engine)
            // A reset during the kept read wins, and this load goes no further.
            if (load != generation) return
            // A list set by another read while this one waited is not replaced by the kept copy.
            if (kept != null && waiting == null) waiting = kept
        }
        val attempt = try {
            placeAttempt { readNow(api, engine) }
        } catch (e: Throwable) {
            if (Boundary.fails(e)) {
                try {
                    // The generic failure shows only while this load is current and nothing is on
                    // screen. A failure to set it is swallowed only when Boundary contains it; the
                    // original error is always rethrown.
                    if (load == generation && waiting == null) failure = ChiefError.wentWrong()
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
        if (load != generation) return
        when (attempt) {
            is PlaceRead.Got -> {
                val got = attempt.got as Waiting
                waiting = got
                failure = null
                // Refusals for items the new list no longer holds are dropped, keeping every
                // refusal tied to a listed item.
                refused = refused.filterKeys(::listed)
                // Published only after this read's token check — a late read settles nothing.
                got.count?.let { counts.waitingRead(it.toInt()) }
            }
            is PlaceRead.Failed -> failure = attempt.error
        }
        checkInvariant()
    }

    public suspend fun answer(
        api: ChiefApi,
        counts: PlaceCounts,
        id: String,
        action: WaitingAction,
        chosen: String?,
    ): Unit {
        pre(id.isNotEmpty() && action.tool != null) { "an item's answer that calls a tool" }
        if (answering.contains(id)) return
        val token = generation
        answering = answering + id
        refused = refused - id
        // The item goes at once; the count follows the trimmed list.
        val before = waiting
        // Taken before the trimmed count is published, so a refusal, a held answer or a throw can
        // restore it.
        val last = counts.counts.waiting
        if (before != null) {
            val trimmed = withoutItem(before, id)
            waiting = trimmed
            refused = refused.filterKeys(::listed)
            trimmed.count?.let { counts.waitingRead(it.toInt()) }
        }
        val attempt = try {
            // "card:42" gives "42"; "card:" and ids without the prefix give null and skip the sync
            // engine.
            val cardId = id.removePrefix("card:").takeIf { id.startsWith("card:") && it.isNotEmpty() }
            val engine = sync
            val attempt = placeAttempt {
                if (cardId != null && engine != null) {
                    engine.mutate(api, "card", cardId, SyncMutationOp.DELETE) { api.waiting.answer(action, chosen) }
                } else api.waiting.answer(action, chosen)
            }
            // The finally block still runs, but with a stale token it leaves answering alone,
            // since reset already emptied it.
            if (token != generation) return
            // A refusal or a held answer puts the list and the count back as they were.
            if (attempt.failure != null || attempt.value != null) {
                if (before != null) waiting = before
                counts.waitingRead(last)
            }
            attempt.value?.let {
                // The name is looked up in the list from before the trim, because the trimmed list
                // no longer holds the item.
                val name = (before ?: waiting)?.groups?.flatMap { group -> group.items }
                    ?.firstOrNull { item -> item.id == id }?.who?.name
                HeldAllows.hold(id, HeldAllowWords.allowed(name ?: ""), it.effectiveAtMs, {
                    api.waiting.undo(it)
                    null
                }, { undone(api, counts, id, it) }, { load(api, counts) })
            }
            load(api, counts)
            attempt
        } catch (e: Throwable) {
            // A failed or cancelled answer puts the item back.
            if (token == generation) {
                if (before != null) waiting = before
                counts.waitingRead(last)
            }
            throw e
        } finally {
            // Cleared only for the current generation, after the reload has run.
            if (token == generation) answering = answering - id
        }
        if (token != generation) return
        // Recorded only if the reloaded list still holds the item, so a refusal never outlives its
        // item.
        attempt.failure?.let { if (listed(id)) refused = refused + (id to it) }
        checkInvariant()
        counts.reread(api)
    }

    /** Opens a fold's drafts for review, one by one. */
    public fun loadFold(fold: WaitingFold) {
        queue = DraftQueue.of(fold.itemIds)
    }

    public fun undo(api: ChiefApi, counts: PlaceCounts, id: String, action: WaitingAction): Unit {
        pre(id.isNotEmpty() && action.tool != null) { "an item's undo that calls a tool" }
        // An undo for an item whose answer or undo is on its way is ignored.
        if (answering.contains(id)) return
        val token = generation
        answering = answering + id
        refused = refused - id
        HeldAllows.send("Allowed", { api.waiting.answer(action); null }, {
            if (token == generation) {
                answering = answering - id
                undone(api, counts, id, it)
            }
        })
        checkInvariant()
    }

    private suspend fun undone(api: ChiefApi, counts: PlaceCounts, id: String, error: ChiefError?) {
        val token = generation
        load(api, counts)
        if (token != generation) return
        // A refusal is kept only for a listed item that is not being answered again, which keeps
        // both invariants.
        if (error != null && listed(id) && !answering.contains(id)) refused = refused + (id to error)
        checkInvariant()
        counts.reread(api)
    }

    /** Decides a command use; returns the refusal, or null. */
    public suspend fun decideCommand(api: ChiefApi, counts: PlaceCounts, use: CommandUse, allowed: Boolean): ChiefError? {
        val token = generation
        // The synthetic id the undo window keys this verdict to.
        val id = "cap_use:${use.id}"
        val attempt = placeAttempt { api.waiting.decideCommand(use, allowed) }
        // After a reset the refusal is still returned to the caller, but no state is touched.
        if (token != generation) return attempt.failure
        attempt.value?.let {
            HeldAllows.hold(id, HeldAllowWords.allowed(use.who), it.effectiveAtMs, {
                api.waiting.undo(it)
                null
            }, { undone(api, counts, id, it) }, { load(api, counts) })
        }
        load(api, counts)
        counts.reread(api)
        return attempt.failure
    }

    /**
     * Reads the list through the sync engine when there is one, else directly.
     * A pull the door does not know or refuses falls back to the direct read.
     */
    private suspend fun readNow(api: ChiefApi, sync: SyncEngine?): Waiting? {
        if (sync == null) return api.waiting.read()
        val pulled = try {
            sync.pull(api, setOf("waiting"))
        } catch (error: ChiefError) {
            // Only 404, 400 and an unknown tool fall back to the direct read; any other error
            // propagates.
            if (error.status != 404 && error.code != ChiefError.Code.UNKNOWN_TOOL && error.status != 400) throw error
            return api.waiting.read()
        }
        if (!pulled) return api.waiting.read()
        // A pull that left no readable kept row falls back to the direct read.
        return kept(sync) ?: api.waiting.read()
    }

    private suspend fun kept(sync: SyncEngine): Waiting? {
        val row = sync.kept("waiting")["waiting"] ?: return null
        return try {
            Waiting.of(row)
        } catch (_: ChiefError) {
            null
        }
    }

    /**
     * Matches item ids and fold ids in every group, plus answered and cleared entries. With no
     * list read yet, the result is false.
     */
    private fun listed(id: String): Boolean = waiting?.let { listing ->
        (listing.groups.orEmpty()).any { group ->
            group.items.orEmpty().any { it.id == id } || group.folds.orEmpty().any { it.id == id }
        } ||
            (listing.answered.orEmpty()).any { it.id == id } ||
            (listing.cleared.orEmpty()).any { it.id == id }
    } ?: false

    /**
     * Drops the read, the failure, and every answer mark; replies still in
     * flight settle nothing.
     */
    public fun reset(): Unit {
        // Bumped before anything is cleared, so replies still in flight see a stale token and
        // leave the fresh state alone.
        generation += 1
        waiting = null
        failure = null
        answering = emptySet()
        refused = emptyMap()
        notice = null
        reviewing = null
        queue = null
        checkInvariant()
    }

    private fun checkInvariant(): Unit {
        invariant(refused.keys.none { id -> answering.contains(id) }) { "an answer is on its way or was refused, never both" }
        invariant(refused.keys.all { id -> listed(id) }) { "a refusal is an item's in the list" }
    }

    private companion object {

        /**
         * The list the sheet stands on once one item's answer is on its way.
         */
        fun withoutItem(current: Waiting, id: String): Waiting {
            pre(id.isNotEmpty()) { "an item or fold id to remove" }
            // A fold line's ids stand for its items — answering it speaks for all of them.
            val fold = (current.folds.orEmpty()).firstOrNull { it.id == id }?.itemIds?.toSet()
            val gone = fold ?: setOf(id)
            var counted = 0
            val groups = (current.groups.orEmpty()).mapNotNull { group ->
                val items = group.items.orEmpty().filter { item ->
                    if (gone.contains(item.id)) {
                        // Only counted items lower the count.
                        if (item.counted) counted++
                        false
                    } else true
                }
                // A group emptied by the answer disappears from the list.
                if (items.isEmpty()) return@mapNotNull null
                val alive = items.map { it.id }.toSet()
                WaitingGroup(
                    group.id,
                    group.title,
                    items,
                    group.note,
                    // Folds are narrowed to the items left; the answered fold itself goes.
                    group.folds.orEmpty().mapNotNull { fold -> if (fold.id == id) null else fold.narrowed(alive) },
                )
            }
            val result = Waiting(
                current.count?.let { maxOf(it - counted, 0) },
                groups,
                current.answered,
                current.gaps,
                current.unreadable,
                current.askLess,
                current.truncated,
                current.cleared,
            )
            post((result.groups.orEmpty()).all { group -> group.items.orEmpty().none { it.id in gone } }) { "optimistically removed items are absent" }
            return result
        }
    }
}
