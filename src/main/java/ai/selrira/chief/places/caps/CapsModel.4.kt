package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.CallableCap
import ai.selrira.chief.client.places.CapList
import ai.selrira.chief.client.places.CapSummary
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.UndoHolds

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Part 3 of 10 of the CapsModel class. This part covers discarding a run, sharing and
// closing a share link, favoriting a cap, hydrating caps from sync, and the small labels
// used by the contract checks. Members from the other parts that this code uses:
//   var actionFailure: ChiefError?
//   var inProgress: List<ListedRun>
//   var items: List<CapItem>
//   var outcome: String?
//   var phase: Phase
//   var sharing: CapItem?
//   var sharingHandOver: CapsPart
//   val acting: Boolean
//   val working: Boolean
//   val directory: Directory?
//   suspend fun load(api: CapsApi, instant: Instant = Instant.now())
//   fun listed(list: List<CapSummary>): List<CapItem>
//   fun checkInvariant()
//   suspend fun readRuns()
//   suspend fun sent(function: suspend () -> CapsOutcome): CapsOutcome
//   fun discardLabel(): String
//   companion object (attempt, part, merge)
//   abstract class Phase
class CapsModel(
    private val scope: CoroutineScope,
    val undo: UndoHolds,
) {
    private var api: CapsApi? = null

    private var shareJob: Job? = null

    var sync: SyncEngine? = null

    var chiefApiProvider: (() -> Any?)? = null

    /** Discards a run in progress. Without an api, while busy, or for a run not listed, nothing happens. */
    suspend fun discard(run: ListedRun) {
        val seat = api?.takeIf { !acting && !working } ?: return
        // Recorded before the removal so a failed discard can put the run back at the same
        // position.
        val from = inProgress.indexOfFirst { it.runId == run.runId }.takeIf { it >= 0 } ?: return
        // The run leaves the list before the call, so it disappears at once; the finally block
        // restores it if the discard doesn't go through.
        inProgress = inProgress.filterNot { it.runId == run.runId }
        var done = false
        try {
            checkInvariant()
            done = when (val result = sent { seat.discardDone(run.runId) }) {
                is CapsOutcome.Value -> true
                is CapsOutcome.Refused -> {
                    actionFailure = result.error
                    false
                }
            }
        } finally {
            // Put the run back where it was, unless the discard went through or it's already back.
            if (!done && inProgress.none { it.runId == run.runId }) {
                // The list may have shrunk while the call ran, so the old index is capped at its
                // size: from 3 with two runs left inserts at index 2, the end.
                inProgress = inProgress.toMutableList()
                    .also { it.add(from.coerceAtMost(it.size), run) }
            }
        }
        if (done) {
            outcome = "Discarded. Ask for it again any time."
            readRuns()
        }
        post(outcome != null || actionFailure != null || done) { discardLabel() }
        checkInvariant()
    }

    /** The directory's live caps. */
    val live: List<CapItem> get() = listed(directory?.liveCaps.orEmpty())

    /** Caps held by the person. */
    val heldByYou: List<CapItem> get() = items.filter { it.kind == CapItem.Kind.HELD }

    /** The directory's inactive caps. */
    val ended: List<CapItem> get() = listed(directory?.inactiveCaps.orEmpty())

    private fun listedLabel(): String =
        "each cap once"

    private fun guestsLabel(): String =
        "the cap's own guests"

    private fun addressesLabel(): String =
        "only that cap's addresses"

    private fun itemLabel(): String =
        "the address's cap"

    /** Marks a cap the person made as a favorite or not and reloads once the chief accepts it.
     * Does nothing while another action is in flight. */
    suspend fun favorite(item: CapItem, planted: Boolean) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        // Returns here if pre lets a cap without an id through.
        val id = item.capId ?: return
        val seat = api?.takeIf { !acting && !working } ?: return
        when (val result = sent { seat.favoriteDone(id, planted) }) {
            is CapsOutcome.Value -> load(seat)
            is CapsOutcome.Refused -> actionFailure = result.error
        }
        checkInvariant()
    }

    /** Opens the share sheet for a cap shared by link and reads its hand-over part. */
    fun share(item: CapItem) {
        pre(item.byLink && item.capId != null) { "a live cap the person made, given to no one alone, has a link to share" }
        val id = item.capId ?: return
        val seat = api ?: return
        // Cancels an earlier read so its result can't land on a sheet that now shows another cap.
        shareJob?.cancel()
        sharing = item
        sharingHandOver = CapsPart.Loading
        shareJob = scope.launch {
            try {
                val read = attempt { seat.shareRead(id) }
                // The sheet may have been closed or moved to another cap while the read ran, so
                // the result is applied only while it still shows this cap.
                if (sharing?.capId == id && isActive) sharingHandOver = part(read)
                checkInvariant()
            } catch (e: Throwable) {
                // Surface a failure only while the sheet is still loading this cap, then
                // re-throw so cancellation propagates.
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (isActive && sharing?.capId == id && sharingHandOver is CapsPart.Loading) {
                                sharingHandOver = CapsPart.Failed(ChiefError.wentWrong())
                            }
                        } catch (inner: Throwable) {
                            // A failure while marking the sheet failed is dropped when Boundary
                            // contains it, so the original error is the one re-thrown.
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    // The job is still active, so this cancellation did not come from closeShare
                    // or a newer share, and the loading sheet shows a failure instead of spinning.
                    if (isActive) {
                        try {
                            if (sharing?.capId == id && sharingHandOver is CapsPart.Loading) {
                                sharingHandOver = CapsPart.Failed(ChiefError.wentWrong())
                            }
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
        }
        checkInvariant()
    }

    fun closeShare() {
        shareJob?.cancel()
        shareJob = null
        sharing = null
        sharingHandOver = CapsPart.Idle
        checkInvariant()
    }

    /** Fills an empty list from the caps kept by sync; keys starting with "__" are skipped. */
    suspend fun hydrateFromSync(engine: SyncEngine, now: Instant) {
        val kept = engine.kept("cap")
        if (kept.isEmpty()) return
        val summaries = ArrayList<CapSummary>()
        val callables = ArrayList<CallableCap>()
        val seen = mutableSetOf<String>()
        for ((key, value) in kept) {
            // Keys starting with "__" are skipped as the doc comment states.
            if (key.startsWith("__")) continue
            // Callable entries go only to the callable list and are never treated as summaries.
            if (value["bucket"].string == "callable") {
                CallableCap.of(value)?.let { callables.add(it) }
                continue
            }
            val summary = CapSummary.of(value) ?: continue
            // Duplicate cap ids keep the first summary seen.
            if (seen.add(summary.capId)) summaries.add(summary)
        }
        // Only an empty list is filled, so sync never overwrites a list that is already loaded;
        // callables alone do not fill it.
        if (summaries.isNotEmpty() && items.isEmpty()) {
            items = merge(CapList(summaries), emptyList(), callables, now)
            phase = Phase.Loaded
            checkInvariant()
        }
    }
}
