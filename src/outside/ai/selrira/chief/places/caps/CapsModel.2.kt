/*
 * CapsModel holds the caps screen's state as Compose snapshot fields and fills them from a
 * CapsApi. load runs six reads at once, merges the caps, kept caps and uses with the directory
 * into items, and sets phase. The shared loads counter lets only the newest load settle the
 * screen. When a cap is chosen, load calls readChosen or clearChosen. readDetail fills the five
 * detail parts, but only while the same cap, with the same live flag, is still chosen.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.CheckAsked
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.UndoHolds
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

/** The caps screen's state: the listed caps, the chosen cap's detail, and the actions on them. */
class CapsModel(
    private val scope: CoroutineScope,
    private val improveChats: SnapshotStateMap<String, Any>,
    private val undo: UndoHolds,
) {
    /**
     * load sets Failed or Loaded. It only resets phase to Loading when items is empty, so a reload
     * over a filled list keeps showing that list.
     */
    var phase by mutableStateOf<Phase>(Phase.Loading)
    var items by mutableStateOf<List<CapItem>>(emptyList())
    var directory by mutableStateOf<Directory?>(null)
    var publicCaps by mutableStateOf<List<CapItem>>(emptyList())
    /** Caps Chief is still making. */
    var inProgress by mutableStateOf<List<CapItem>>(emptyList())
    /** One line for each read of the last load that failed without stopping it. */
    var notes by mutableStateOf<List<String>>(emptyList())

    /** Which cap the detail screen shows. */
    var chosenId: String? by mutableStateOf<String?>(null)
    /**
     * uses, handOver, page, shareLink and suggestions start Idle, and a successful readDetail
     * replaces all five together; handOver falls back to Idle when the detail has none.
     */
    var uses by mutableStateOf<CapsPart>(CapsPart.Idle)
    var handOver by mutableStateOf<CapsPart>(CapsPart.Idle)
    var page by mutableStateOf<CapsPart>(CapsPart.Idle)
    var shareLink by mutableStateOf<CapsPart>(CapsPart.Idle)
    var suggestions by mutableStateOf<CapsPart>(CapsPart.Idle)
    /**
     * readDetail closes this review when the freshly read page lists its changes and this
     * versionId is not among them.
     */
    var reviewing: CapPendingChange? by mutableStateOf<CapPendingChange?>(null)
    var review by mutableStateOf<CapsPart>(CapsPart.Idle)
    var tried: CapTry? by mutableStateOf<CapTry?>(null)
    var checked: CheckAsked? by mutableStateOf<CheckAsked?>(null)
    var checkProblem by mutableStateOf<String?>(null)
    var working by mutableStateOf(false)
    var confirmation: Confirmation? by mutableStateOf<Confirmation?>(null)
    var sharing: CapItem? by mutableStateOf<CapItem?>(null)
    var sharingHandOver by mutableStateOf<CapsPart>(CapsPart.Idle)
    var acting by mutableStateOf(false)
    var actionFailure: ChiefError? by mutableStateOf<ChiefError?>(null)
    var outcome: String? by mutableStateOf<String?>(null)
    var publishing by mutableStateOf(false)
    private var api: CapsApi? = null
    private var chiefApiProvider: (() -> Any?)? = null
    private var sync: SyncEngine? = null
    private var opened = false
    private var detailJob: Job? = null
    private var reviewJob: Job? = null
    private var shareJob: Job? = null
    /**
     * Each load raises this generation counter by one, and a load may settle the screen only while
     * its own number still equals it.
     */
    private var loads = 0
    private var memory: BuilderMemory? = null

    /** Reads the caps, the directory and the side lists, and settles the screen on them. */
    suspend fun load(port: CapsApi, now: Instant) {
        api = port
        // Each load counts itself, so a failing load can tell whether it is
        // still the newest one before it settles the screen.
        val generation = ++loads
        // This runs only when a sync engine is set and nothing is listed yet, before any network
        // read.
        if (sync != null && items.isEmpty()) hydrateFromSync(sync!!, now)
        if (items.isEmpty()) phase = Phase.Loading
        // The caller's context is kept so the catch blocks can tell whether the caller itself is
        // still active or only a child read was cancelled.
        val context = coroutineContext
        try {
            // coroutineScope waits for all six reads, and readDegraded turns each one's outcome
            // into an answer or a failure for the code below to inspect.
            val reads = coroutineScope {
                // The list and the directory are needed; every other read may
                // fail on its own and only leaves a note.
                val readCaps = async { readDegraded { port.caps() } }
                val readHeld = async { readDegraded { port.heldCaps() } }
                val readUses = async { readDegraded { port.uses() } }
                val readPublic = async { readDegraded { port.publicCaps() } }
                val readDirectory = async { readDegraded { port.directory() } }
                val readMaking = async { readDegraded { port.inProgress() } }
                Reads(
                    readCaps.await(),
                    readHeld.await(),
                    readUses.await(),
                    readPublic.await(),
                    readDirectory.await(),
                    readMaking.await(),
                )
            }
            // The destructured names follow the argument order given to Reads.
            val (capsRead, heldRead, usesRead, publicRead, directoryRead, makingRead) = reads
            val list = capsRead.answer
            val directory = directoryRead.answer
            // A load that a newer one has overtaken leaves the screen to that newer load.
            if (generation != loads) return
            // Without the caps list or the directory, the screen fails with the caps failure
            // first, else the directory failure; when neither failure is set, phase stays
            // unchanged. items is left as it was in both cases.
            if (list == null || directory == null) {
                (capsRead.failure ?: directoryRead.failure)?.let { phase = Phase.Failed(it) }
                checkInvariant()
                return
            }
            val forFailures = mutableListOf<String>()
            heldRead.failure?.let { forFailures += "The caps you keep couldn't be read. ${it.message}" }
            usesRead.failure?.let { forFailures += "Turns left and what each cap does couldn't be read. ${it.message}" }
            publicRead.failure?.let { forFailures += "Public caps couldn't be read. ${it.message}" }
            makingRead.failure?.let { forFailures += "The caps Chief is still making couldn't be read. ${it.message}" }
            val readCapIds = (directory.liveCaps + directory.inactiveCaps).map { it.capId }.toSet()

            // HELD rows are always kept, and other merged rows only when their capId is in the
            // directory. For example, with merged rows for a and z and directory caps a and b, a
            // is kept, z is dropped, and b is added below as a listed row.
            val oldRows = Companion.merge(
                list,
                heldRead.answer ?: emptyList(),
                usesRead.answer ?: emptyList(),
                now,
            ).filter { it.kind == CapItem.Kind.HELD || it.capId in readCapIds }
            // mapNotNull skips rows without a capId, so such rows never hide a directory row.
            val oldRowCaps = oldRows.mapNotNull { it.capId }.toSet()
            val directoryRows = (directory.liveCaps + directory.inactiveCaps)
                .filterNot { it.capId in oldRowCaps }
                .map { CapItem.listed(it, now) }
            items = oldRows + directoryRows
            this.directory = directory
            // A failed public read empties publicCaps. A failed in-progress read keeps the
            // previous inProgress list.
            publicCaps = publicRead.answer ?: emptyList()
            makingRead.answer?.let { inProgress = it }
            notes = forFailures
            phase = Phase.Loaded
            // Refill the chosen cap's detail, or let it go when that cap is no
            // longer listed.
            val chosen = chosenId
            if (chosen != null) {
                // The chosen cap survives when some row's id, not its capId, matches it.
                if (items.any { it.id == chosen }) readChosen() else clearChosen()
            }
            checkInvariant()
        } catch (e: Throwable) {
            try {
                // Only errors that Boundary.fails accepts can mark the screen failed, and only
                // while the caller is active, this is still the newest load and nothing has loaded
                // yet.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive && generation == loads && phase is Phase.Loading) {
                            phase = Phase.Failed(ChiefError.wentWrong())
                        }
                    } catch (inner: Throwable) {
                        // An error thrown while marking the failure is dropped only when
                        // Boundary.contains accepts it, so the original error is still rethrown.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // Rethrowing a CancellationException lands in the catch below.
                throw e
            } catch (cancelled: CancellationException) {
                // When the caller is still active, the cancellation came from inside, for example
                // a child read, so a screen that is still loading is marked failed before
                // rethrowing.
                if (context.isActive) {
                    try {
                        if (generation == loads && phase is Phase.Loading) {
                            phase = Phase.Failed(ChiefError.wentWrong())
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
    }

    /** Reads one cap's detail and shows it while that cap is still the chosen one. */
    suspend fun readDetail(capId: String, live: Boolean, powered: Boolean, port: CapsApi) {
        val context = coroutineContext
        try {
            // coroutineScope ends loadDetail's child reads together with this call.
            val detail = coroutineScope { loadDetail(port, capId, live, powered) }
            val shown = chosen
            // The result is dropped when the chosen cap was cleared or changed, its live flag
            // flipped, or the caller was cancelled. For example, if the user moves from cap x to
            // cap y mid-read, x's detail is discarded.
            if (shown == null || shown.capId != capId || shown.state.isLive != live || !context.isActive) return
            uses = detail.uses.part()
            handOver = detail.handOver?.part() ?: CapsPart.Idle
            page = detail.page.part()
            shareLink = detail.link.part()
            suggestions = detail.suggestions.part()
            // Close the review only when the page listed its changes and the
            // one under review is not among them.
            val ids = (page.value as CapPage?)?.changes?.map { it.versionId }
            if (ids != null && reviewing != null && reviewing!!.versionId !in ids) closeReview()
            checkInvariant()
        } catch (e: Throwable) {
            try {
                // The handling of failures mirrors load: detailEnded(capId) runs for failures that
                // Boundary.fails accepts, or for inner cancellations, only while the caller is
                // active.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) detailEnded(capId)
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        detailEnded(capId)
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
    }

}
