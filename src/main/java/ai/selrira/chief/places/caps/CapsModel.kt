package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AskBefore
import ai.selrira.chief.client.places.CallableCap
import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapChangeView
import ai.selrira.chief.client.places.CapHandOver
import ai.selrira.chief.client.places.CapList
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapPublishRequest
import ai.selrira.chief.client.places.CapPublished
import ai.selrira.chief.client.places.CapShareLink
import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.client.places.CapSummary
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.CheckAsked
import ai.selrira.chief.client.places.CheckReceipt
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.GuestAgent
import ai.selrira.chief.client.places.HeldCap
import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.client.places.PublicCapAddress
import ai.selrira.chief.client.places.TryForm
import ai.selrira.chief.client.places.TryInputProblem
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.UndoHolds
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.UriHandler
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The caps screen's state: the listed caps, the chosen cap's detail, and the actions on them. */
class CapsModel(val scope: CoroutineScope) {

    private var api: CapsApi? = null
    private var memory: BuilderMemory? = null
    private var opened = false

    var sync: SyncEngine? = null

    var chiefApiProvider: (() -> ChiefApi?)? = null
    private var detailJob: Job? = null
    private var reviewJob: Job? = null
    private var shareJob: Job? = null
    private var loads = 0

    var phase: Phase by mutableStateOf<Phase>(Phase.Idle)
        private set
    var items: List<CapItem> by mutableStateOf(emptyList())
        private set
    var directory: Directory? by mutableStateOf(null)
        private set
    var publicCaps: List<PublicCapAddress> by mutableStateOf(emptyList())
        private set
    var inProgress: List<ListedRun> by mutableStateOf(emptyList())
        private set
    var notes: List<String> by mutableStateOf(emptyList())
        private set
    var chosenId: String? by mutableStateOf(null)
        private set
    var handOver: CapsPart<CapHandOver> by mutableStateOf(CapsPart.Idle)
        private set
    var uses: CapsPart<List<UseEvent>> by mutableStateOf(CapsPart.Idle)
        private set
    var page: CapsPart<CapPage> by mutableStateOf(CapsPart.Idle)
        private set
    var suggestions: CapsPart<List<CapSuggestion>> by mutableStateOf(CapsPart.Idle)
        private set
    var shareLink: CapsPart<CapShareLink> by mutableStateOf(CapsPart.Idle)
        private set
    var reviewing: CapPendingChange? by mutableStateOf(null)
        private set
    var review: CapsPart<CapChangeView> by mutableStateOf(CapsPart.Idle)
        private set

    /** One chat per cap being improved, keyed by the cap's id. */
    private val improveChats = mutableStateMapOf<String, BuilderChat>()

    var tried: CapTry? by mutableStateOf(null)
        private set
    var checked: CheckAsked? by mutableStateOf(null)
        private set
    var checkProblem: String? by mutableStateOf(null)
        private set
    var working: Boolean by mutableStateOf(false)
        private set

    val undo = UndoHolds(scope)

    var confirmation: Confirmation? by mutableStateOf<Confirmation?>(null)
        private set
    var acting: Boolean by mutableStateOf(false)
        private set
    var actionFailure: ChiefError? by mutableStateOf<ChiefError?>(null)
        private set
    var outcome: String? by mutableStateOf(null)
        private set
    var publishing by mutableStateOf(false)
    var sharing: CapItem? by mutableStateOf(null)
        private set
    var sharingHandOver: CapsPart<CapHandOver> by mutableStateOf(CapsPart.Idle)
        private set

    init {
        // Checks the starting state: everything Idle, empty or null, so every rule below must hold
        // for it.
        checkInvariant()
    }

    /** The public addresses of a made cap; an item that is only listed has none. */
    fun addresses(item: CapItem): List<PublicCapAddress> {
        val capId = item.capId
        // A listed item yields no addresses even when it carries a cap id.
        if (item.kind != CapItem.Kind.MADE || capId == null) return emptyList()
        val addresses = publicCaps.filter { it.capId == capId }
        check(ContractKind.POSTCONDITION, addresses.all { it.capId == capId }) {
            "an address is published to one named cap only"
        }
        return addresses
    }

    /** The people invited into the cap, as the directory lists them. */
    fun guests(item: CapItem): List<DirectoryGuest> {
        val capId = item.capId ?: return emptyList()
        // The cap is looked up among both live and inactive caps; with no directory loaded, there
        // are no guests.
        val cap = directory?.let { directory ->
            (directory.liveCaps + directory.inactiveCaps).firstOrNull { it.capId == capId }
        }
        val guests = cap?.guests ?: emptyList()
        check(ContractKind.POSTCONDITION, guests.all { cap?.guests?.contains(it) ?: false }) {
            "each guest is one the cap was made with"
        }
        return guests
    }

    /**
     * The made cap with this id, while it is live. An item that is merely
     * listed has nothing to improve.
     */
    fun improvable(capId: String): CapItem? {
        // An item that is made but no longer live is not returned, so it cannot be improved.
        val found = items.firstOrNull { it.kind == CapItem.Kind.MADE && it.capId == capId && it.state.isLive() }
        check(ContractKind.POSTCONDITION, found == null || found.capId == capId) {
            "the cap reworked is the one created"
        }
        return found
    }

    /** The improve chat of a cap, made and attached on first use. */
    fun improveChat(capId: String): BuilderChat {
        pre(capId.isNotEmpty()) { "the cap changed names the chat" }
        // Each cap gets one chat, made on first use. It is attached only when both memory and api
        // are already set at that moment; a chat made while either is null is kept unattached
        // here.
        val chat = improveChats.getOrPut(capId) {
            BuilderChat("change:$capId", scope).also { chat ->
                val memory = this.memory
                if (memory != null) {
                    val api = this.api
                    if (api != null) {
                        chat.attach(memory, api.runs)
                    }
                }
            }
        }
        check(ContractKind.POSTCONDITION, chat.key == "change:$capId") {
            "the cap's improve chat names the cap changed"
        }
        return chat
    }

    fun item(address: PublicCapAddress): CapItem? {
        val found = items.firstOrNull { it.kind == CapItem.Kind.MADE && it.capId == address.capId }
        check(ContractKind.POSTCONDITION, found == null || found.capId == address.capId) {
            "the cap opened is the one created"
        }
        return found
    }

    /** The made items for the directory caps given, skipping caps with none. */
    fun listed(caps: List<DirectoryCap>): List<CapItem> {
        // Order follows the directory caps given; a cap with no made item is dropped rather than
        // mapped to null.
        val listed = caps.mapNotNull { cap ->
            items.firstOrNull { it.kind == CapItem.Kind.MADE && it.capId == cap.capId }
        }
        check(ContractKind.POSTCONDITION, listed.map { it.id }.toSet().size == listed.size) {
            "each listed cap is one the model holds"
        }
        return listed
    }

    fun checkInvariant() {
        invariant(items.map { it.id }.toSet().size == items.size) {
            "a cap is shown once even if the model holds two"
        }

        val chosenId = chosenId
        // Having no chosen cap counts as consistent; a chosen id must still name an item in the
        // list.
        val chosenInList = if (chosenId == null) true
        else items.any { it.id == chosenId }
        invariant(chosenInList) { "the chosen cap is in the list" }

        invariant(!acting || !working) {
            "a caps action asks are gated on its turn, not on reading the caps"
        }

        // Any hand-over other than Idle needs a chosen cap that is made and live.
        val handOverIsGated = handOver == CapsPart.Idle ||
            chosen?.let { it.kind == CapItem.Kind.MADE && it.state.isLive() } == true
        invariant(handOverIsGated) { "a hand-over is open only for a live made cap" }

        val allSurfacesShowMade = chosen?.kind == CapItem.Kind.MADE
        val surfacesGated = allSurfacesShowMade
            || (page == CapsPart.Idle && shareLink == CapsPart.Idle && suggestions == CapsPart.Idle)
        invariant(surfacesGated) { "the page surfaces are about a cap made, never one listed" }

        invariant(reviewing == null || allSurfacesShowMade) { "a published cap is a cap made" }

        // Review and reviewing change together: a non-null reviewing with an Idle review, or the
        // reverse, fails this invariant.
        invariant((reviewing == null) == (review == CapsPart.Idle)) {
            "a review is open exactly while a cap is pending"
        }

        invariant(improving !is ImproveStep.Written) { "a written step is never shown as one to act on" }

        val chatsAreOfTheirCaps = improveChats.all { (capId, chat) -> chat.key == "change:$capId" }
        invariant(chatsAreOfTheirCaps) { "each improve chat names its cap" }

        // A trial with no version id is about the chosen cap itself; one with a version id must
        // match the version under review.
        val triedIsOnScreen = tried?.let {
            it.capId == chosen?.capId && (it.versionId == null || it.versionId == reviewing?.versionId)
        } ?: true
        invariant(triedIsOnScreen) { "a trial names the chosen cap, or a version of the review" }

        val checkIsOnScreen = checked?.let { it.capId == chosen?.capId } ?: true
        invariant(checkIsOnScreen) { "the open check names the open cap" }

        // Loaded is only allowed while an api is set.
        invariant(phase != Phase.Loaded || api != null) {
            "caps are not loaded without the model to reconcile"
        }

        val inProgressUniqueByRunId =
            inProgress.map { it.runId }.toSet().size == inProgress.size
        invariant(inProgressUniqueByRunId) { "the shelf lists each run once" }

        // A cap being shared must be a made one; with none, no hand-over is open.
        val sharingIsOnMadeCap = sharing?.let { it.kind == CapItem.Kind.MADE && it.capId != null }
            ?: (sharingHandOver == CapsPart.Idle)
        invariant(sharingIsOnMadeCap) {
            "the open directory step works on a made cap, never one loading for it"
        }
    }

    val chosen: CapItem?
        get() = chosenId?.let { id -> items.firstOrNull { it.id == id } }

    /** Chooses the cap asked for by the opening, once, after the caps have loaded. */
    fun open(opening: CapsOpening) {
        // Calls made before the caps load return without setting opened, so a later call after
        // loading still applies the opening; after that one call it is ignored.
        if (opened || phase != Phase.Loaded) return
        opened = true
        val id = when (opening) {
            is CapsOpening.List -> null
            is CapsOpening.Cap -> opening.id
        }
        // An opening id may match either the cap's id or its held id; with no match, nothing is
        // chosen and the list stays as it is.
        val found = id?.let { wanted -> items.firstOrNull { it.capId == wanted || it.heldId == wanted } }
        if (found != null) {
            choose(found.id)
        }
        checkInvariant()
    }

    /**
     * True while any cap's chat is running, not only the chosen cap's.
     */
    val improvingAny: Boolean
        get() = improveChats.values.any { it.running }

    /** The step in the chosen cap's improve chat answer, unless it is a written one. */
    val improving: ImproveStep?
        get() {
            val capId = chosen?.capId ?: return null
            val answer = improveChats[capId]?.answer ?: return null
            // Written steps are dropped here, which keeps the invariant on improving true for
            // every answer.
            return ImproveStep.of(answer)?.takeUnless { it is ImproveStep.Written }
        }

    /** Reads the caps, the directory and the side lists, and settles the screen on them. */
    suspend fun load(port: CapsApi, now: Instant = Instant.now()) {
        api = port
        // Each load counts itself, so a failing load can tell whether it is
        // still the newest one before it settles the screen.
        val generation = ++loads
        // Cached rows from sync are used only when nothing is listed yet, so a first open can show
        // them before the network reads finish.
        if (sync != null && items.isEmpty()) hydrateFromSync(sync!!, now)
        // A reload that already has rows keeps them on screen rather than going back to Loading;
        // the failure paths below rely on this and change the phase only while it is still
        // Loading.
        if (items.isEmpty()) phase = Phase.Loading
        val context = coroutineContext
        try {
            val reads = coroutineScope {
                // The list and the directory are needed; every other read may
                // fail on its own and only leaves a note.
                // Fire the sync, don't await the result.
                val sync = sync
                if (sync != null) {
                    // The provider is asked only once a sync engine exists; a null chief skips the sync
                    // and the reads still run.
                    val chiefApi = chiefApiProvider?.invoke()
                    if (chiefApi != null) {
                        // Outside the load, which neither waits for it nor fails with it; pullCaps
                        // itself keeps a refused pull quiet.
                        scope.launch { pullCaps(sync, chiefApi) }
                    }
                }
                val readCaps = async { attempt { port.list() } }
                val readHeld = async { loadHeld(port) }
                val readUses = async { loadCalls(port) }
                val readPublic = async { attempt { port.publicCaps() } }
                val readDirectory = async { loadDirectory(port) }
                val readMaking = async { attempt { readRuns(port) } }
                Reads(
                    readCaps.await(),
                    readHeld.await(),
                    readUses.await(),
                    readPublic.await(),
                    readDirectory.await(),
                    readMaking.await(),
                )
            }
            // This order must match the argument order passed to Reads above.
            val (capsRead, heldRead, usesRead, publicRead, directoryRead, makingRead) = reads
            val list = capsRead.answer
            val directory = directoryRead.answer
            // Without the list or the directory nothing is shown. If neither read reports a
            // failure, the phase stays as it was.
            if (list == null || directory == null) {
                (capsRead.failure ?: directoryRead.failure)?.let {
                    if (generation == loads && phase is Phase.Loading) phase = Phase.Failed(it)
                }
                checkInvariant()
                return
            }
            val forFailures = mutableListOf<String>()
            heldRead.failure?.let { forFailures += "The caps you keep couldn't be read. ${it.message}" }
            usesRead.failure?.let { forFailures += "Turns left and what each cap does couldn't be read. ${it.message}" }
            publicRead.failure?.let { forFailures += "Public caps couldn't be read. ${it.message}" }
            makingRead.failure?.let { forFailures += "The caps Chief is still making couldn't be read. ${it.message}" }
            val readCapIds = (directory.liveCaps + directory.inactiveCaps).map { it.capId }.toSet()

            val oldRows = Companion.merge(
                list,
                heldRead.answer ?: emptyList(),
                usesRead.answer ?: emptyList(),
                now,
            ).filter { it.kind == CapItem.Kind.HELD || it.capId in readCapIds }
            val oldRowCaps = oldRows.mapNotNull { it.capId }.toSet()
            // Directory caps already covered by a merged row are skipped, so each capId appears
            // once. With merged rows for A and B and a directory listing B and C, the items are A,
            // B and a listed row for C.
            val directoryRows = (directory.liveCaps + directory.inactiveCaps)
                .filterNot { it.capId in oldRowCaps }
                .map { CapItem.listed(it, now) }
            // A load that a newer one has overtaken leaves the screen to that newer load.
            if (generation != loads) return
            items = oldRows + directoryRows
            this.directory = directory
            // A failed public read empties the public list.
            publicCaps = publicRead.answer ?: emptyList()
            // A failed making read keeps the previous in-progress list instead of emptying it.
            makingRead.answer?.let { inProgress = it }
            notes = forFailures
            phase = Phase.Loaded
            // Refill the chosen cap's detail, or let it go when that cap is no
            // longer listed.
            val chosen = chosenId
            if (chosen != null) {
                if (items.any { it.id == chosen }) readChosen() else clearChosen()
            }
            checkInvariant()
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        // Only the newest load, still running, marks the screen failed, and only
                        // when it has no rows yet, so an older load cannot overwrite a newer
                        // result.
                        if (context.isActive && generation == loads && phase is Phase.Loading) {
                            phase = Phase.Failed(ChiefError.wentWrong())
                        }
                    } catch (inner: Throwable) {
                        // A problem while settling is swallowed only when Boundary contains it, so
                        // the original error is the one rethrown.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                // If this coroutine is still active, the cancellation did not come from its own
                // caller and is shown like a failure. If the caller cancelled, the screen is left
                // alone.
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
            val detail = coroutineScope { readDetailDetail(port, capId, live, powered) }
            val shown = chosen
            // The detail is dropped if another cap was chosen, the chosen cap's live state
            // changed, or this read was cancelled while loading.
            if (shown == null || shown.capId != capId || shown.state.isLive() != live || !context.isActive) return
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
                if (Boundary.fails(e)) {
                    try {
                        // Settling happens only while this read is still active. A cancelled read
                        // leaves the detail to whichever read replaced it.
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
            done = when (val result = sent { discardDone(seat, run) }) {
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
        when (val result = sent { favoriteDone(seat, id, planted) }) {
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
                val read = attempt { shareRead(seat, id) }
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

    /** Refresh the runs. Their trouble keeps whatever you already had. */
    suspend fun readRuns() {
        val api = this.api ?: return
        val answer = attempt { readRuns(api) }.answer
        // A refused or empty answer leaves the previous runs in place.
        if (answer != null) inProgress = answer
        checkInvariant()
    }

    /** Load the list again with the api already opened. */
    suspend fun reload() {
        val api = this.api ?: return
        load(api)
    }

    /** Open again, even if this model was opened before. */
    fun reopen(opening: CapsOpening) {
        opened = false
        open(opening)
    }

    // --- Intent ----------------------------------------------------------

    /** You changed which address you look at. */
    fun choose(id: String?) {
        pre(id == null || items.any { it.id == id }) { "a cap of the list" }
        pre(!(acting || working)) { "nothing is chosen while an action runs" }
        // Choosing the id already chosen keeps the outcome and failure on screen; only a different
        // id clears them.
        if (id != chosenId) {
            outcome = null
            actionFailure = null
            tried = null
            checked = null
            checkProblem = null
            publishing = false
            closeReview()
        }
        chosenId = id
        if (id == null) clearChosen() else readChosen()
        checkInvariant()
    }

    /** You asked to withdraw the chosen address: shown once, not done yet. */
    fun ask(confirmation: Confirmation) {
        pre(!acting && !working) { "one action at a time" }
        when (confirmation) {
            is Confirmation.Revoke -> pre(
                confirmation.item.kind == CapItem.Kind.MADE &&
                    confirmation.item.capId != null &&
                    confirmation.item.state.isLive(),
            ) { "a live cap the person made is revoked" }
            is Confirmation.Unpublish -> pre(confirmation.address.mayUnpublish) {
                "an address the person may take down"
            }
            is Confirmation.RemoveHeld -> pre(
                confirmation.item.kind == CapItem.Kind.HELD && confirmation.item.heldId != null,
            ) { "a held link is forgotten" }
        }
        actionFailure = null
        when (confirmation) {
            is Confirmation.RemoveHeld ->
                this.confirmation = confirmation
            is Confirmation.Revoke -> hold(
                confirmation,
                "revoke:${confirmation.item.id}",
                "Revoking ${confirmation.item.title}",
            )
            is Confirmation.Unpublish -> hold(
                confirmation,
                "unpublish:${confirmation.address.capId}",
                "Unpublishing ${confirmation.address.title ?: confirmation.address.name}",
            )
        }
        checkInvariant()
    }

    /** Stage the action behind an undo hold, unless that token is already hidden. */
    fun hold(confirmation: Confirmation, token: String, label: String) {
        val api = this.api ?: return
        // Tokens are "revoke:<id>" or "unpublish:<capId>", so asking twice for the same item while
        // its hold is pending stages nothing new.
        if (undo.hides(token)) return
        // The api is captured now; perform runs with it when the hold expires.
        undo.hold(label, listOf(token)) { perform(confirmation, api) }
    }

    /** You changed your mind before the window closed. */
    fun dismissConfirmation() {
        pre(!acting) { "an action that runs is not dismissed" }
        confirmation = null
        checkInvariant()
    }

    /** Run the confirmed action. */
    suspend fun confirm() {
        pre(confirmation != null && !acting && !working) { "a confirmation to act on, once" }
        val confirmation = this.confirmation ?: return
        val api = this.api ?: return
        this.confirmation = null
        if (confirmation is Confirmation.RemoveHeld) {
            perform(confirmation, api)
            return
        }
        // Revoke and Unpublish go back through ask, which stages them behind an undo hold instead
        // of running them now; only RemoveHeld is performed here.
        ask(confirmation)
    }

    /** Publish a made cap under `title`. `true` when the request went through. */
    suspend fun publish(request: CapPublishRequest, title: String): Boolean {
        pre(title.isNotEmpty()) { "the cap, by its title" }
        val api = this.api ?: return false
        // Busy calls return false without touching actionFailure or outcome.
        if (acting || working) return false
        acting = true
        actionFailure = null
        outcome = null
        // Set only after attempt returns, so the finally block can tell an exception apart from
        // any answer, including a refusal.
        var settled = false
        val result = try {
            attempt { api.publish(request) }.also { settled = true }
        } finally {
            acting = false
            // Anything thrown before an answer came back is shown as a general failure.
            if (!settled) actionFailure = ChiefError.wentWrong()
        }
        when (result) {
            is CapsOutcome.Value -> {
                // Any answer ends publishing; a refusal keeps it open so the person can try again.
                publishing = false
                when (val value = result.value) {
                    is CapPublished.Held -> {
                        // Returns without reloading: the held allow publishes at effectiveAtMs and
                        // reloads then.
                        holdPublish(request.capId, title, value.held.effectiveAtMs, api)
                        checkInvariant()
                        return true
                    }
                    is CapPublished.Published -> {
                        outcome = "Published. Its public address answers anyone now."
                        load(api)
                    }
                    CapPublished.Proposed -> {
                        outcome = "Proposed. An admin of that org publishes it."
                        load(api)
                    }
                }
                checkInvariant()
                return true
            }
            is CapsOutcome.Refused -> {
                actionFailure = result.error
                checkInvariant()
                return false
            }
        }
    }

    /** Show a held publish again if it is still ahead and not already shown. */
    fun showHeldPublish(capId: String, title: String, effectiveAtMs: Long) {
        val api = this.api ?: return
        // One held publish per cap, keyed by capId; a time already past is not held again.
        if (HeldAllows.entry(publishHeldKey(capId)) == null && effectiveAtMs > System.currentTimeMillis()) {
            holdPublish(capId, title, effectiveAtMs, api)
        }
    }

    /** Hand a publish that takes effect later to the held allows. */
    fun holdPublish(capId: String, title: String, effectiveAtMs: Long, api: CapsApi) {
        HeldAllows.hold(
            publishHeldKey(capId),
            "Published $title",
            effectiveAtMs,
            { holdPublish(api, capId); null },
            { error: ChiefError? ->
                if (error != null) actionFailure = error
                load(api)
            },
            {
                outcome = "Published. Its public address answers anyone now."
                load(api)
            },
        )
    }


    // Dismisses a suggestion and, once the server agrees, drops it from the list.
    suspend fun dismiss(suggestion: CapSuggestion) {
        val apiSeen = api ?: return
        // While another change or a read is running, the dismissal is ignored.
        if (acting || working) return
        val ended = sent { dismissDone(apiSeen, suggestion) }
        when (ended) {
            is CapsOutcome.Refused -> actionFailure = ended.error
            is CapsOutcome.Value -> (suggestions.value as List<CapSuggestion>?)?.let { list ->
                suggestions = CapsPart.Ready(list.filter { it.id != suggestion.id })
            }
        }
        checkInvariant()
    }

    // Asks the check of a live made cap the given questions, or the suggested
    // ones when none are given, and re-reads the cap once the answer is in.
    suspend fun askCheck(item: CapItem, offered: String, header: String) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null && item.state.isLive()) {
            "Only a live cap has a check to ask"
        }
        val id = item.capId ?: return
        val apiSeen = api ?: return
        if (acting || working) return
        val value = page.value as CapPage? ?: return
        val check = value.check ?: return
        val questions = check.questions ?: return
        // One question per line. Blank lines are dropped, and the number of
        // questions and the length of each are capped.
        val asked = offered.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { questions.suggested }.take(questions.max).map { it.take(4000) }
        // Cleared first so an earlier problem does not linger after a valid ask.
        checkProblem = null
        // Empty when nothing was written and there are no suggestions, or when max is zero.
        if (asked.isEmpty()) {
            checkProblem = "Write a question you would worry about someone asking."
            return
        }
        val result = sent { askCheckDone(apiSeen, id, asked, header) }
        // The answer only lands if the same cap is still chosen.
        if (chosen?.capId != id) return
        when (result) {
            is CapsOutcome.Refused -> checkProblem = result.error.message
            is CapsOutcome.Value -> {
                checked = result.value
                reread(apiSeen, id)
            }
        }
        checkInvariant()
    }

    // Revoke, Unpublish or the discard of a held one. A refusal is shown
    // instead of claiming a change that did not land.
    suspend fun perform(confirmation: Confirmation, api: CapsApi) {
        // A second change while one is saving is refused visibly, unlike dismiss, which returns
        // without a word.
        if (acting || working) {
            actionFailure = ChiefError(ChiefError.Code.CONFLICT, "Another cap change is being saved. Try again.")
            return
        }
        var settled = false
        acting = true
        val result: CapsOutcome<String> = try {
            checkInvariant()
            val attempted: CapsOutcome<String> = when (confirmation) {
                is Confirmation.Revoke ->
                    attempt { revokeResult(api, confirmation.item.capId.orEmpty()) }
                is Confirmation.Unpublish ->
                    attempt { unpublishResult(api, confirmation.address.capId) }
                is Confirmation.RemoveHeld ->
                    attempt { removeHeldResult(api, confirmation.item.heldId.orEmpty()) }
            }
            settled = true
            attempted
        } finally {
            // Reset in finally so a thrown or cancelled call can never leave later changes blocked
            // for good.
            acting = false
            // A throw or cancellation inside the attempt leaves settled false, so a generic
            // failure is shown instead of the action silently vanishing.
            if (!settled) actionFailure = ChiefError.wentWrong()
        }
        when (result) {
            is CapsOutcome.Refused -> {
                actionFailure = result.error
                checkInvariant()
            }
            is CapsOutcome.Value -> {
                // The action landed; the list is loaded again.
                outcome = result.value
                // Reloads with the api passed in, not the api field.
                load(api)
                checkInvariant()
            }
        }
    }

    // Reads the details of the chosen cap. Any read still running for an
    // earlier choice is cancelled first, so its answer cannot land late.
    fun readChosen() {
        detailJob?.cancel()
        // Every part is reset before the early returns, so a choice without an id or api never
        // shows an earlier cap's details.
        handOver = CapsPart.Idle
        uses = CapsPart.Idle
        page = CapsPart.Idle
        suggestions = CapsPart.Idle
        shareLink = CapsPart.Idle
        val item = chosen ?: return
        val id = item.capId ?: return
        val apiSeen = api ?: return
        // Only a made cap has details to read.
        if (item.kind != CapItem.Kind.MADE) {
            closeReview()
            return
        }
        improveChat(id)
        val stillLive = item.state.isLive()
        val isLink = item.byLink
        // The hand-over is only read for a cap shared by link.
        uses = CapsPart.Loading
        page = CapsPart.Loading
        suggestions = CapsPart.Loading
        shareLink = CapsPart.Loading
        if (isLink) handOver = CapsPart.Loading
        // Kept so the next readChosen or clearChosen can cancel this read.
        detailJob = scope.launch { readDetail(id, stillLive, isLink, apiSeen) }
    }

    // Drops the chosen cap and everything read or asked for it.
    fun clearChosen() {
        detailJob?.cancel()
        detailJob = null
        chosenId = null
        handOver = CapsPart.Idle
        uses = CapsPart.Idle
        page = CapsPart.Idle
        suggestions = CapsPart.Idle
        shareLink = CapsPart.Idle
        // What was tried and asked on the last card does not carry over to
        // the next one.
        tried = null
        checked = null
        checkProblem = null
        closeReview()
    }

    // The detail read for this cap ended. Whatever was still loading moves to
    // failed, so the card settles with something to retry instead of a
    // spinner nothing owns anymore.
    fun detailEnded(id: String) {
        // A read ending for an earlier choice must not fail the current card's parts.
        if (chosen?.capId != id) return
        val giveUp = CapsPart.Failed(ChiefError.wentWrong())
        if (handOver is CapsPart.Loading) handOver = giveUp
        if (uses is CapsPart.Loading) uses = giveUp
        if (page is CapsPart.Loading) page = giveUp
        if (shareLink is CapsPart.Loading) shareLink = giveUp
        if (suggestions is CapsPart.Loading) suggestions = giveUp
    }

    suspend fun change(item: CapItem, change: CapChange) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        val capId = item.capId ?: return
        val client = api ?: return
        // A second action while one runs is dropped, not queued.
        if (acting || working) return
        when (val done = sent { changeDone(client, capId, change) }) {
            is CapsOutcome.Refused -> actionFailure = done.error
            is CapsOutcome.Value -> {
                load(client)
                outcome = words(change)
            }
        }
        checkInvariant()
    }

    /**
     * Shares a cap the person made. The share link is fetched right after.
     * The link's own failure does not erase the share that happened.
     */
    suspend fun changeShare(item: CapItem, change: ShareChange) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        val capId = item.capId ?: return
        val client = api ?: return
        if (acting || working) return
        val done = sent { changeShareDone(change, client, capId) }
        when (done) {
            is CapsOutcome.Refused -> {
                actionFailure = done.error
                checkInvariant()
                return
            }
            is CapsOutcome.Value -> outcome = done.value
        }
        // While the link is fetched, working blocks every other action. The finally clears it even
        // if the fetch throws.
        working = true
        val link = try {
            attempt { client.shareLink(capId) }
        } finally {
            working = false
        }
        // The link is kept only if the same cap is still chosen and the fetch succeeded. A failed
        // link leaves the share's outcome in place.
        if (chosen?.capId == capId && link is CapsOutcome.Value) {
            shareLink = CapsPart.Ready(link.value)
        }
        checkInvariant()
    }

    /**
     * Keeps a held cap given by a link and a label. Returns whether it was kept.
     */
    suspend fun addHeld(link: String, label: String): Boolean {
        pre(link.isNotBlank() && label.isNotBlank()) { "a link and a label" }
        val client = api ?: return false
        if (acting || working) return false
        return when (val done = sent { addHeldDone(client, link, label) }) {
            is CapsOutcome.Refused -> {
                actionFailure = done.error
                checkInvariant()
                false
            }
            is CapsOutcome.Value -> {
                load(client)
                // An empty label reads "Kept it. Your agents can use it now."
                val named = done.value.label.ifEmpty { "it" }
                outcome = "Kept $named. Your agents can use it now."
                checkInvariant()
                true
            }
        }
    }

    fun openChange(change: CapPendingChange) {
        val capId = chosen?.capId
        pre(
            capId != null &&
                page.value?.changes?.any { it.versionId == change.versionId } == true,
        ) { "a change the chosen cap waits on" }
        pre(!acting && !working) { "one action at a time" }
        val client = api ?: return
        // Only the newest review job may write the review.
        reviewJob?.cancel()
        // A tried value tied to a version is dropped. One without a version is kept.
        if (tried?.versionId != null) tried = null
        reviewing = change
        review = CapsPart.Loading
        outcome = null
        actionFailure = null
        reviewJob = scope.launch {
            // The context is read once here so the catch blocks test this job's own state. A job
            // cancelled by a newer open or close leaves the review untouched.
            val context = currentCoroutineContext()
            // A failed or cancelled read turns a still-loading review of this change into a failure.
            try {
                try {
                    val read = attempt { readChange(client, capId, change) }
                    // A stale read never overwrites the review of a change opened later, or one
                    // from a cancelled job.
                    if (reviewing?.versionId == change.versionId && currentCoroutineContext().isActive) {
                        review = read.part()
                    }
                    checkInvariant()
                } catch (e: Throwable) {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive) {
                                if (reviewing?.versionId == change.versionId && review is CapsPart.Loading) {
                                    review = CapsPart.Failed(ChiefError.wentWrong())
                                }
                            }
                        } catch (contained: Throwable) {
                            // Only errors the Boundary contains are swallowed here. The original
                            // error is still rethrown below.
                            if (!Boundary.contains(contained)) throw contained
                        }
                    }
                    throw e
                }
            } catch (e: CancellationException) {
                if (context.isActive) {
                    try {
                        if (reviewing?.versionId == change.versionId && review is CapsPart.Loading) {
                            review = CapsPart.Failed(ChiefError.wentWrong())
                        }
                    } catch (contained: Throwable) {
                        if (!Boundary.contains(contained)) throw contained
                    }
                }
                throw e
            }
        }
        checkInvariant()
    }

    fun closeChange() {
        pre(!working) { "a change being used is not left" }
        closeReview()
        checkInvariant()
    }

    // ─── Acting ───────────────────────────────────────────────────────────────

    /** Approving or rejecting the staged change the person is reviewing. */
    suspend fun decideChange(accept: Boolean) {
        val change = reviewing ?: return
        val capId = chosen?.capId ?: return
        val api = this.api ?: return
        // Only one action at a time: a change is not decided while another action or load is in
        // flight.
        if (acting || working) return
        val done = suspend {
            decideChangeDone(accept, api, capId, change)
        }
        when (val result = sent(done)) {
            is CapsOutcome.Value -> {
                // The review is closed before reloading, and the outcome is set only after the
                // reload.
                closeReview()
                load(api)
                outcome = result.value
            }
            is CapsOutcome.Refused -> actionFailure = result.error
        }
        checkInvariant()
    }

    // ─── Improving — asking Chief to change a cap ────────────────────────────

    /** Share the credential with the improve conversations already open. */
    fun keepChats(memory: BuilderMemory) {
        this.memory = memory
        val api = api ?: return
        // Only chats already open get the credential here. With no api, it is kept in memory but
        // none are attached.
        improveChats.values.forEach { it.attach(memory, api.runs) }
    }

    /** Say how a made cap should change. Trimmed, bounded, and guarded. */
    suspend fun improve(item: CapItem, text: String, versionId: String? = null, suggestion: String? = null) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        // pre does not narrow the type, so the id is read again.
        val capId = item.capId ?: return
        val api = this.api ?: return
        val message = text.trim()
        val chat = improveChat(capId)
        // The length check runs on the trimmed text, so surrounding whitespace does not count
        // toward the 4,000 limit.
        if (message.isEmpty() || acting || working || chat.running) return
        if (message.length > 4000) {
            actionFailure = (ChiefError(ChiefError.Code.INVALID_INPUT, "Say it in at most 4,000 characters."))
            return
        }
        val sent = chat.send(message, null, api.runs) {
            improve(api, capId, message, versionId, suggestion)
        }
        // The cap is settled only when the message was actually sent.
        if (!sent) return
        settled(item, chat)
    }

    /** Answer the question Chief asked inside a cap chat, on that cap's own conversation. */
    suspend fun answer(item: CapItem, reply: String) {
        val capId = item.capId ?: return
        val chat = improveChats[capId] ?: return
        // Only a pending Question step can be answered; any other step, or none, ends here.
        val question = when (val step = chat.answer?.let { ImproveStep.of(it) }) {
            is ImproveStep.Question -> step
            else -> return
        }
        val api = this.api ?: return
        val message = reply.trim()
        if (message.isEmpty() || acting || working || chat.running) return
        if (message.length > 1000) {
            actionFailure = (ChiefError(ChiefError.Code.INVALID_INPUT, "Answer in at most 1,000 characters."))
            return
        }
        val sent = chat.send(message, "Your answer", api.runs) {
            answerQuestion(api, question, message)
        }
        if (!sent) return
        settled(item, chat)
    }

    /** Stop a cap edit mid-flight. */
    suspend fun stopImproving(item: CapItem) {
        val capId = item.capId ?: return
        val chat = improveChats[capId] ?: return
        val api = this.api ?: return
        chat.stop(api.runs)
    }

    /** Reattach to a cap edit left mid-flight. */
    suspend fun pickUpImproving(item: CapItem) {
        val capId = item.capId ?: return
        val chat = improveChats[capId] ?: return
        // With no api there is nothing to pick up with, so this returns.
        val pick = chat.pickUp(api?.runs ?: return)
        if (!pick) return
        settled(item, chat)
    }

    /** Go straight to the written result of a cap's conversation. */
    suspend fun reviewWritten(item: CapItem) {
        val capId = item.capId ?: return
        settled(item, improveChats[capId] ?: return)
    }

    /** Reattach to a cap edit started elsewhere, by what the run was asked. */
    suspend fun resumeImproving(capId: String, runId: String, text: String): Boolean {
        pre(capId.isNotEmpty() && runId.isNotEmpty() && text.isNotBlank()) {
            "a cap and a run by their ids, with what was asked"
        }
        val api = this.api ?: return false
        val item = improvable(capId) ?: return false
        if (acting || working) return false
        closeShare()
        choose(item.id)
        val chat = improveChat(capId)
        // Returns true once the cap is chosen, even if the run could not be resumed.
        if (chat.resume(runId, text, api.runs)) settled(item, chat)
        checkInvariant()
        return true
    }

  /** A builder reply that wrote a change puts that change under review and re-reads the page. */
  suspend fun settled(item: CapItem, chat: BuilderChat) {
    val api = api ?: return
    val written = chat.answer?.let { ImproveStep.of(it) } as? ImproveStep.Written ?: return
    // Replies for a cap no longer chosen, or arriving while another action runs, are dropped.
    if (chosen?.capId != item.capId || acting || working) return
    val change = written.change
    reviewJob?.cancel()
    reviewJob = null
    // Only a try of an earlier change is cleared; a try of the live cap stays.
    if (tried?.versionId != null) tried = null
    reviewing = CapPendingChange(change.versionId, change.title, change.request, change.byAgent, null)
    review = CapsPart.Ready(change)
    val capId = item.capId
    if (capId == null) {
      checkInvariant()
      return
    }
    val paged = attempt { settledPaged(api, capId) }
    if (paged is CapsOutcome.Value) {
      // The read suspends, so the page is set only if the same cap is still chosen.
      if (chosen?.capId == capId) page = CapsPart.Ready(paged.value)
    }
    checkInvariant()
  }

  /** Sends each distinct answer of a cap's check, stopping at the first refusal. */
  suspend fun checkFine(item: CapItem, answers: List<Int>) {
    pre(item.capId != null && answers.isNotEmpty() && answers.all { it >= 0 }) { "answers of a cap's check" }
    val capId = item.capId ?: return
    val api = api ?: return
    if (acting || working) return
    // The check held for this cap wins over the page's receipt; with neither, nothing is sent.
    val asked = checked?.check?.takeIf { checked?.capId == capId }
      ?: page.value?.check?.receipt
      ?: return
    checkProblem = null
    var last: CheckReceipt? = null
    // Duplicates are sent once: answers [2, 2, 5] send 2, then 5.
    for (answer in answers.distinct()) {
      val done = sent { checkFineDone(api, capId, asked, answer) }
      when (done) {
        is CapsOutcome.Value -> last = done.value
        is CapsOutcome.Refused -> {
          checkProblem = done.error.message
          break
        }
      }
    }
    if (chosen?.capId != capId) return
    val now = checked
    // The last receipt replaces the held check only if it is still the same check, so a newer
    // check read meanwhile is kept.
    if (last != null && now != null && now.capId == capId && now.check.checkedAt == last.checkedAt) {
      checked = now.copy(check = last)
    }
    reread(api, capId)
    checkInvariant()
  }

  /** The guest page of a cap, or null when it cannot be had. */
  suspend fun guestPage(item: CapItem): String? {
    val capId = item.capId ?: return null
    val api = api ?: return null
    return when (val done = attempt { api.guestPage(capId) }) {
      is CapsOutcome.Value -> done.value
      is CapsOutcome.Refused -> {
        checkProblem = done.error.message
        null
      }
    }
  }

  suspend fun reread(api: CapsApi, capId: String) {
    val paged = attempt { rereadPaged(api, capId) }
    if (paged is CapsOutcome.Value) {
      if (chosen?.capId == capId) page = CapsPart.Ready(paged.value)
    }
  }

  /** Tries an operation of a live cap, or of the change under review when [versionId] is given. */
  suspend fun tryIt(item: CapItem, form: TryForm, inputs: Map<String, String>, versionId: String?) {
    pre(item.kind == CapItem.Kind.MADE && item.capId != null && item.state.isLive()) { "a live cap the person made" }
    pre(versionId == null || reviewing?.versionId == versionId) { "a change tried is the one under review" }
    val capId = item.capId ?: return
    val api = api ?: return
    if (acting || working) return
    // Input the form rejects becomes a failed try without calling the api.
    val input = try {
      form.input(inputs)
    } catch (problem: TryInputProblem) {
      tried = CapTry(capId, versionId, form.operation, null, problem.message)
      checkInvariant()
      return
    }
    tried = null
    val done = sent { CapsTryItDone(api, capId, form, input, versionId).run() }
    if (chosen?.capId == capId) {
      // If a different change came under review during the send, the result is dropped.
      if (versionId != null && reviewing?.versionId != versionId) {
        checkInvariant()
        return
      }
      val worked = done is CapsOutcome.Value
      tried = when (done) {
        is CapsOutcome.Value -> CapTry(capId, versionId, form.operation, done.value, null)
        is CapsOutcome.Refused -> CapTry(capId, versionId, form.operation, null, done.error.message)
      }
      // A live cap's try may change its page; a reviewed change's does not.
      if (versionId == null && worked) reread(api, capId)
    }
    checkInvariant()
  }

    suspend fun showMade(capId: String) {
        pre(capId.isNotEmpty()) { "a cap, by its id" }
        // With no api set, nothing loads or reopens, and the invariant is not checked.
        val api = this.api ?: return
        load(api)
        reopen(CapsOpening.Cap(capId))
        // The message is shown only if reopening actually selected this cap.
        if (chosen?.capId == capId) {
            outcome = "Chief made it. Hand it over from here: copy its link, or show its QR code."
        }
        checkInvariant()
    }
    suspend fun <T> sent(action: suspend () -> T): CapsOutcome<T> {
        pre(!acting && !working) { "one action at a time" }
        outcome = null
        actionFailure = null
        // Set once the attempt has come back with an outcome; anything else thrown is reported as a failure.
        var returned = false
        working = true
        try {
            // Only a ChiefError comes back as Refused. Anything else thrown by the action,
            // cancellation included, skips the next line and leaves actionFailure set in the
            // finally block.
            val result = Companion.attempt(action)
            returned = true
            return result
        } finally {
            // This is cleared on every exit so the one-action-at-a-time precondition can pass
            // again.
            working = false
            if (!returned) {
                actionFailure = ChiefError.wentWrong()
            }
        }
    }
    fun closeReview() {
        reviewJob?.cancel()
        reviewJob = null
        reviewing = null
        review = CapsPart.Idle
        // A tried entry is dropped only when it carries a version; one without a version survives
        // closing the review.
        if (tried?.versionId != null) {
            tried = null
        }
    }
    companion object {
        fun words(change: CapChange): String {
            val words = when (change) {
                is CapChange.Ask -> when (change.mode) {
                    AskBefore.NEVER -> "Ask before is set to Never."
                    AskBefore.CHANGES -> "Ask before is set to Before changes."
                    AskBefore.ALWAYS -> "Ask before is set to Every time."
                }
                is CapChange.RunsPerHour -> change.runs?.let { "It runs at most ${it.toInt()} times an hour." } ?: "It runs as often as caps usually may."
                is CapChange.Turns -> change.turns?.let { "It allows ${it.toInt()} turns in all." } ?: "It allows the usual turns."
                is CapChange.UnlimitedTurns -> "Its turns never run out; its runs an hour still hold."
                is CapChange.Extend -> if (change.span == CapChange.Span.WEEK) "It lasts a week longer." else "It lasts a month longer."
                is CapChange.NoEnd -> "It never expires now. Revoke it when it's done."
                is CapChange.TellEachUse -> "Chief will tell you each time it's used."
                is CapChange.FirstMessage -> if (change.on) "It asks you before it writes to someone new." else "It no longer asks you before it writes to someone new."
                is CapChange.SpendLimit -> change.amount?.let { "It spends up to ${CapSettingsWords.limit(it.toDouble(), change.currency, change.period)}, then asks you." } ?: "It has no spending limit."
            }
            // Every branch above must end with a period. A new wording that doesn't will fail this
            // check.
            check(ContractKind.POSTCONDITION, words.endsWith(".")) { "a sentence" }
            return words
        }
        fun holder(events: List<UseEvent>): UseEvent? {
            val kept: (UseEvent) -> Boolean = { event ->
                event.person != null || event.agent != null
            }
            val notRegistry: (UseEvent) -> Boolean = { event ->
                event.what != "cap.create" && event.what != "cap.share" && event.what != "cap.revoke" && event.what != "cap.expire"
            }
            val notPublish: (UseEvent) -> Boolean = { event ->
                !event.what.startsWith("cap.publish")
            }
            val notBox: (UseEvent) -> Boolean = { event ->
                !event.what.startsWith("box.")
            }
            val notAuthor: (UseEvent) -> Boolean = { event ->
                !event.what.startsWith("author:")
            }
            val filters: List<(UseEvent) -> Boolean> = listOf(kept, notRegistry, notPublish, notBox, notAuthor)
            val inside: (UseEvent) -> Boolean = { event ->
                filters.all { it(event) }
            }
            // And it is one of the cap's events — a holder is never invented.
            val holder = events.firstOrNull(inside)
            post(holder == null || events.any { it.id == holder.id }) { "one of the cap's events" }
            return holder
        }
        /**
         * The last create event wins if there are several. With none, the result is null.
         */
        fun madeAt(events: List<UseEvent>): Instant? = events.lastOrNull { it.what == "cap.create" }?.let { CapsTime.iso(it.at) }
        fun merge(list: CapList, held: List<HeldCap>, callable: List<CallableCap>, now: Instant): List<CapItem> {
            // Callable caps outside any space, the first one for each cap id.
            val names: MutableMap<String, CallableCap> = mutableMapOf()
            for (one in callable) if (one.space == null && !names.containsKey(one.capId)) { names[one.capId] = one }
            // Made caps first, then the held ones, each held cap once.
            val caps = list.caps.map { cap ->
                CapItem.made(cap, names[cap.capId], now)
            }.toMutableList()
            // Held caps are deduplicated by heldId, so only the first of each is kept.
            val grants = held.distinctBy { held ->
                held.heldId
            }
            caps.addAll(grants.map { grant ->
                CapItem.held(grant)
            })
            post(caps.map { it.id }.toSet().size == caps.size) { "each cap once" }
            post(caps.count { it.kind == CapItem.Kind.MADE } == list.caps.size) { "every cap the person made is listed" }
            return caps
        }
        fun <T> part(outcome: CapsOutcome<T>): CapsPart<T> = when (outcome) {
            is CapsOutcome.Value -> CapsPart.Ready(outcome.value)
            is CapsOutcome.Refused -> CapsPart.Failed(outcome.error)
        }
        @JvmName("partOf")
        fun <T> CapsOutcome<T>.part(): CapsPart<T> = part(this)
        fun publishHeldKey(capId: String): String {
            pre(capId.isNotEmpty()) { "a cap" }
            // For example, "abc" gives "publish:abc".
            return "publish:" + capId
        }
        /**
         * The action runs on the IO dispatcher. A ChiefError becomes Refused, and every other
         * throwable propagates to the caller.
         */
        suspend fun <T> attempt(action: suspend () -> T): CapsOutcome<T> = try {
                CapsOutcome.Value(withContext(Dispatchers.IO) { action() })
            } catch (error: ChiefError) {
                CapsOutcome.Refused(error)
            }
    }


    /** The model's load phase. */
    sealed class Phase {
        /** Nothing requested yet. */
        object Idle : Phase()

        /** A load is in flight. */
        object Loading : Phase()

        /** The load failed with [error]. */
        data class Failed(val error: ChiefError) : Phase()

        /** The load finished. */
        object Loaded : Phase()
    }

    /**
     * The detail group's independent reads. Each renders on its own, so one failed read leaves
     * its neighbours intact.
     */
    class Detail(
        val uses: CapsOutcome<List<UseEvent>>,
        /** May be null when there is no hand-over read. */
        val handOver: CapsOutcome<CapHandOver>?,
        val page: CapsOutcome<CapPage>,
        val link: CapsOutcome<CapShareLink>,
        val suggestions: CapsOutcome<List<CapSuggestion>>,
    )

    /**
     * The reads a fetch runs together, handed back whole: one read failing is that read's
     * outcome, not its neighbours'.
     */
    data class Reads(
        val list: CapsOutcome<CapList>,
        val held: CapsOutcome<List<HeldCap>>,
        val callable: CapsOutcome<List<CallableCap>>,
        val addresses: CapsOutcome<List<PublicCapAddress>>,
        val directory: CapsOutcome<Directory>,
        val runs: CapsOutcome<List<ListedRun>>,
    )

    /** A change to a share link that is waiting to be carried out. */
    sealed class ShareChange {
        data class End(val person: CapShareLink.Person) : ShareChange()
        /**
         * One type covers both answers to a pending person; admit picks which, so callers switch
         * on a single case.
         */
        data class Decide(val person: CapShareLink.Person, val admit: Boolean) : ShareChange()
        /**
         * Carries the agent and its space id along with the person, so the removal needs no lookup
         * once queued.
         */
        data class RemoveAgent(val person: CapShareLink.Person, val agent: GuestAgent, val spaceId: String) : ShareChange()

        /**
         * Objects carry no person: making or stopping the link acts on the link as a whole.
         */
        object Make : ShareChange()
        object Stop : ShareChange()
    }

    /**
     * What the destructive alert is confirming, carried whole so the confirmation acts on what
     * the alert showed.
     */
    sealed class Confirmation {
        data class Revoke(val item: CapItem) : Confirmation()
        /**
         * Same payload as Revoke; the separate type alone keeps the two actions apart.
         */
        data class RemoveHeld(val item: CapItem) : Confirmation()
        data class Unpublish(val address: PublicCapAddress) : Confirmation()
    }

    /** What the discard's postcondition names. */
    private fun discardLabel(): String =
        "a discard ends in an outcome or a failure"

    /** Chooses the cap of a row. */
    infix fun choose(item: CapItem) = choose(item.id)

    /** Marks the cap a favorite, or no longer one, from a tap. */
    fun toggleFavorite(item: CapItem) {
        scope.launch { favorite(item, !item.favorite) }
    }

    /** Changes one setting of a cap from a tap. */
    fun changeSettings(item: CapItem, change: CapChange) {
        scope.launch { changeCapSetting(this@CapsModel, item, change) }
    }

    /** Changes how a cap is shared from a tap. */
    fun changeAccess(item: CapItem, change: ShareChange) {
        scope.launch { shareCapChange(this@CapsModel, item, change) }
    }

    /**
     * Opens a run of the list: a template run, or one changing a cap that can't be improved here,
     * on Chief's page; a run changing a cap back on that cap; any other run in the author.
     */
    fun openRun(run: ListedRun, api: ChiefApi, handler: UriHandler, context: Context, resume: () -> Unit) {
        val changing = run.changing
        if (run.template || (changing != null && improvable(changing) == null)) {
            handler.openUri(api.server.url("/caps/mine/new/runs/${run.runId}").toString())
        } else if (changing != null) {
            // Clicks made while the model is acting or working are dropped rather than queued.
            if (!acting && !working) scope.launch { resumeImproving(changing, run.runId, run.request) }
        } else {
            resume()
        }
    }
}
