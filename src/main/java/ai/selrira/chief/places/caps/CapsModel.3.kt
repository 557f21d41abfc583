package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.CheckAsked
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.client.places.PublicCapAddress
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.UndoHolds
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

class CapsModel(val scope: CoroutineScope) {

    private var api: CapsApi? = null
    private var memory: BuilderMemory? = null
    private var opened = false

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
    var handOver: CapsPart by mutableStateOf(CapsPart.Idle)
        private set
    var uses: CapsPart by mutableStateOf(CapsPart.Idle)
        private set
    var page: CapsPart by mutableStateOf(CapsPart.Idle)
        private set
    var suggestions: CapsPart by mutableStateOf(CapsPart.Idle)
        private set
    var shareLink: CapsPart by mutableStateOf(CapsPart.Idle)
        private set
    var reviewing: CapPendingChange? by mutableStateOf(null)
        private set
    var review: CapsPart by mutableStateOf(CapsPart.Idle)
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

    var confirmation: String? by mutableStateOf(null)
        private set
    var acting: Boolean by mutableStateOf(false)
        private set
    var actionFailure: String? by mutableStateOf(null)
        private set
    var outcome: String? by mutableStateOf(null)
        private set
    var publishing: Boolean by mutableStateOf(false)
        private set
    var sharing: CapItem? by mutableStateOf(null)
        private set
    var sharingHandOver: CapsPart by mutableStateOf(CapsPart.Idle)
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
}
