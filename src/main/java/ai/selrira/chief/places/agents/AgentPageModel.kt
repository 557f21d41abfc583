/*
 * Holds the state of one agent's detail page as Compose snapshot state and runs the page's reads
 * and changes against ChiefApi. A change marks its name in busy, sends through placeAttempt, and
 * turns the PlaceRead answer into a notice or a field update. Most successful changes then read
 * the agents list and this page again through load. load fetches five parts at once and uses a
 * generation counter, so only the newest load writes its answers. checkInvariant runs after most
 * state changes, and rethrowCut lets an interrupted call record a cut-off before it is rethrown.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.long
import ai.selrira.chief.client.places.AgentAccessReceipt
import ai.selrira.chief.client.places.AgentAccessWrite
import ai.selrira.chief.client.places.AgentActivity
import ai.selrira.chief.client.places.AgentComputerAccess
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.client.places.AgentFeedback
import ai.selrira.chief.client.places.AgentFeedbackPage
import ai.selrira.chief.client.places.AgentFeedbackWrite
import ai.selrira.chief.client.places.AgentInstructions
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.feedback
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * All state has private setters, so the screen only reads these fields and calls methods to change
 * them.
 */
class AgentPageModel(val agentId: String) {
    /** Each load takes the next generation; an answer from an older load is dropped. */
    private var generation = 0L

    /**
     * Goes from IDLE to LOADING on the first load, then to LOADED or FAILED. Once a detail is
     * held, a failed read leaves the phase as it was and shows the error as a notice.
     */
    var phase by mutableStateOf(AgentsPhase.IDLE)
        private set
    var detail by mutableStateOf<AgentDetail?>(null)
        private set
    /** The receipt of a computer-access save accepted on its first attempt. */
    var computerAccessReceipt by mutableStateOf<AgentAccessReceipt?>(null)
        private set
    /** The exact frozen intent of the one in-flight save, present from send until a definitive answer. */
    var pendingComputerAccess by mutableStateOf<AgentAccessWrite?>(null)
        private set
    /**
     * Set when a computer-access save fails. It is cleared at the start of each save, and by
     * beginComputerAccessReview when no write is pending.
     */
    var computerAccessFailure by mutableStateOf<ChiefError?>(null)
        private set
    var activity by mutableStateOf<List<AgentActivity>>(emptyList())
        private set
    var keys by mutableStateOf<List<AgentKey>>(emptyList())
        private set
    var feedback by mutableStateOf<List<AgentFeedback>>(emptyList())
        private set
    /** The cursor after [feedback], present only when another page continues this same read. */
    var feedbackCursor by mutableStateOf<String?>(null)
        private set
    var feedbackFailure by mutableStateOf<ChiefError?>(null)
        private set
    /** Runs older than `detail.recentRuns`, appended page by page, each once. */
    var earlierRuns by mutableStateOf<List<AgentRun>>(emptyList())
        private set
    /**
     * Set from each page's next value. It is null both before any page is read and after the last
     * one; runsEnd tells these two cases apart.
     */
    var runsCursor by mutableStateOf<String?>(null)
        private set
    /** No further page of runs follows [earlierRuns]. */
    var runsEnd by mutableStateOf(false)
        private set
    /** The spaces this agent is in. Null until they are read. */
    var spaces by mutableStateOf<List<AgentSpace>?>(null)
        private set
    var spacesFailure by mutableStateOf<ChiefError?>(null)
        private set
    /**
     * Why the page's main read failed. It is set together with FAILED and cleared when a read of
     * the agent succeeds.
     */
    var failure by mutableStateOf<ChiefError?>(null)
        private set
    /** The outcome of the thing just done, said once. */
    var notice by mutableStateOf<AgentsNotice?>(null)
        private set
    /** Actions in flight on this page, by name. */
    var busy by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Rejects an empty agent id before the first invariant check.
     */
    init {
        pre(agentId.isNotEmpty()) { "a page is an agent's" }
        checkInvariant()
    }

    /**
     * While this is true, the invariant requires pendingComputerAccess to hold the write being
     * sent.
     */
    val savingComputerAccess: Boolean get() = "computer-access" in busy

    /** The computer access the page currently believes: the save receipt wins over a server
     *  read that is older than it. */
    val currentComputerAccess: AgentComputerAccess?
        get() {
            // Example: a receipt at revision 7 and a server detail at revision 6 show the
            // receipt's access. Once a load brings revision 7 or later, the server's access is
            // shown. A missing server revision counts as -1, so any receipt beats it, and so does
            // a missing server access.
            val proof = computerAccessReceipt
            val serverAccess = detail?.managed?.access
            val serverRevision = detail?.agent?.get("revision").long ?: -1L
            return if (proof != null && (serverAccess == null || serverRevision < proof.revision)) {
                proof.access
            } else {
                serverAccess
            }
        }

    /** Runs one named action of this agent; its answer is the notice, and on success the list
     *  and the page are read again. */
    suspend fun act(name: String, api: ChiefApi, summary: AgentSummary, model: AgentsModel, request: suspend () -> String) {
        // A second call with the same name returns silently while the first is in flight. The
        // notice is cleared so an earlier outcome is not read as this one's.
        pre(name.isNotEmpty()) { "an action has a name" }
        if (name in busy) return
        busy = busy + name
        notice = null
        // The outer try ensures the name leaves busy whatever escapes, including the throw from
        // rethrowCut. The inner try lets rethrowCut set a cut-off notice first.
        val read = try {
            checkInvariant()
            val context = coroutineContext
            try {
                placeAttempt { request() }
            } catch (thrown: Throwable) {
                rethrowCut(thrown, context) { notice = cutOffNotice() }
            }
        } catch (thrown: Throwable) {
            busy = busy - name
            throw thrown
        }
        busy = busy - name
        when (read) {
            is PlaceRead.Got -> {
                // The String the request returns becomes the success notice.
                notice = AgentsNotice(read.got, true)
                // The list is read first, so the row it now holds, when there is one, gives load a
                // fresher summary than the one passed in.
                model.load(api)
                load(api, model.row(summary.id)?.agent ?: summary)
            }
            is PlaceRead.Failed -> notice = AgentsNotice(read.error.message, false)
        }
        checkInvariant()
    }

    /** Wakes a standing agent, optionally on [machine] and with [harness]; null leaves the choice to Chief. */
    suspend fun wake(
        api: ChiefApi,
        summary: AgentSummary,
        machine: FleetMachine? = null,
        model: AgentsModel,
        harness: String? = null,
    ) {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent is woken" }
        // A harness without a machine is refused. With both null, the request leaves the choice to
        // Chief.
        pre(harness == null || machine != null) { "a harness is chosen on a machine" }
        act("wake", api, summary, model) {
            wakeCall(api, summary, machine, harness)
        }
    }

    suspend fun adopt(api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent is made Chief-managed" }
        // If the last read gave no adopt revision, this returns without a request or a notice.
        val revision = detail?.adoptRevision ?: return
        act("adopt", api, summary, model) {
            adoptAgent(api, summary, revision)
        }
    }

    suspend fun setPaused(paused: Boolean, api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent is paused and resumed" }
        // The action name follows the direction, so a pause and a resume are tracked under
        // separate busy names.
        act(if (paused) "pause" else "resume", api, summary, model) {
            setPausedCall(paused, api, summary)
        }
    }

    suspend fun stop(run: AgentRun, api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        pre(run.isOpen) { "only an open run is stopped" }
        // The stop reason is worded before sending, from the run and the agent's handle.
        val reason = AgentsWords.stopped(run, summary.handle)
        act("stop", api, summary, model) {
            stopCall(api, run, reason)
        }
    }

    /** Returns the id of the agent's conversation, or null after saying why not. */
    suspend fun conversation(api: ChiefApi, summary: AgentSummary): String? {
        pre(summary.agentKind == AgentKind.STANDING) { "a standing agent's conversation" }
        // There is no rethrowCut here: a throw from the call removes the busy name and propagates
        // without a notice.
        if ("conversation" in busy) return null
        busy = busy + "conversation"
        notice = null
        val place = try {
            checkInvariant()
            placeAttempt { conversationAnswer(api, summary) }
        } catch (thrown: Throwable) {
            busy = busy - "conversation"
            throw thrown
        }
        busy = busy - "conversation"
        // Got yields the conversation id. Failed yields null with the error as the notice, so
        // apart from the busy early return, a null always comes with a reason.
        val answer = when (place) {
            is PlaceRead.Got -> place.got.id
            is PlaceRead.Failed -> {
                notice = AgentsNotice(place.error.message, false)
                null
            }
        }
        checkInvariant()
        return answer
    }

    /** Saves an edit as one commit at the revision this page shows; the notice names what moved. */
    suspend fun saveSettings(edit: AgentEdit, api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent is edited" }
        pre(!edit.isEmpty) { "an edit changes something" }
        // Without a revision the edit can't be committed against a known version. The user is told
        // to look again, and nothing is sent.
        val revision = detail?.revision ?: run {
            notice = AgentsNotice(
                "Chief didn't say which version of ${summary.handle} this is. Look again, then edit it.", false,
            )
            checkInvariant()
            return
        }
        // The success text is built from the edited fields before sending and passed along with
        // the request.
        val said = "Saved ${AgentsWords.fields(edit.fields)}."
        act("edit", api, summary, model) {
            api.saveSettingsMessage(summary, revision, edit, said)
        }
    }

    /** Saves the agent's instructions and reads the page again. Returns whether they were saved. */
    suspend fun saveInstructions(
        instructions: List<AgentInstructions.File>,
        version: Int?,
        note: String,
        api: ChiefApi,
        summary: AgentSummary,
    ): Boolean {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent has instructions" }
        // This method has no busy guard. The context is captured before the call so rethrowCut can
        // tell whether the caller is still active.
        val context = coroutineContext
        val read = try {
            placeAttempt { api.saveInstructionsSaved(summary, instructions, version, note) }
        } catch (thrown: Throwable) {
            rethrowCut(thrown, context) { notice = cutOffNotice() }
        }
        return when (read) {
            is PlaceRead.Got -> {
                val saved = read.got
                // An unchanged save and a real save read differently. When the server gives no
                // version, the sentence ends without one.
                say(
                    if (saved.unchanged) "Its instructions were already these."
                    else "Saved its instructions" + (saved.version?.let { " as version $it." } ?: "."),
                    true,
                )
                // Success reads this page again with the given summary; the agents list is not
                // read.
                load(api, summary)
                true
            }
            is PlaceRead.Failed -> {
                // A conflict means the instructions changed since they were opened, so the user is
                // asked to copy their words and reopen. Other errors show their own message.
                say(
                    if (read.error.code == ChiefError.Code.CONFLICT)
                        "Its instructions changed since you opened them. Copy your words, then close them and open them again."
                    else read.error.message,
                    false,
                )
                false
            }
        }
    }

    suspend fun setAsksFirst(asksFirst: Boolean, api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        // Only an agent whose summary carries a grant may have its approval setting changed.
        pre(summary.grantSummary != null) { "only an agent with a grant hands out caps" }
        act("approval", api, summary, model) {
            setAsksFirstCall(api, summary, asksFirst)
        }
    }

    /** Commits a computer-access change. One page holds at most one such save; only a write with
     *  the same key retries it. Returns whether the save went through. */
    suspend fun saveComputerAccess(api: ChiefApi, write: AgentAccessWrite): Boolean {
        // Before the first load detail is null, so the page's own id stands in. The agent check
        // applies only when that id is a UUID, and it ignores case.
        val exactId = detail?.id ?: agentId
        pre(!AgentsPlaceApi.isUuid(exactId) ||
            write.agentId.equals(exactId, ignoreCase = true)) { "the agent this page holds" }
        val previous = pendingComputerAccess
        // Refuses while a save is in flight, or while a write with a different key is still
        // pending. Only the same key may retry the held write.
        if (savingComputerAccess || previous != null && previous.key != write.key) return false
        // A retry resends the held frozen write, taking only the journey id from the new write. A
        // first attempt sends the write as given.
        val pending = previous?.forJourney(write.journeyId) ?: write
        // The write is stored before busy is marked, so the invariant that a saving page holds its
        // write is never broken between the two steps.
        pendingComputerAccess = pending
        computerAccessFailure = null
        busy = busy + "computer-access"
        try {
            checkInvariant()
            val context = coroutineContext
            val place = try {
                placeAttempt { api.saveComputerAccessResult(pending) }
            } catch (thrown: Throwable) {
                rethrowCut(thrown, context) { computerAccessFailure = ChiefError.wentWrong() }
            }
            return when (place) {
                is PlaceRead.Got -> {
                    // A first-attempt success keeps its receipt, so currentComputerAccess can
                    // prefer it over an older server read. A retry's success clears the receipt
                    // and says the original save went through.
                    if (previous == null) {
                        computerAccessReceipt = place.got
                    } else {
                        computerAccessReceipt = null
                        notice = AgentsNotice("The original save went through.", true)
                    }
                    pendingComputerAccess = null
                    true
                }
                is PlaceRead.Failed -> {
                    // A definitive refusal drops the pending write; anything else keeps it for a retry.
                    computerAccessFailure = place.error
                    // Example: a first attempt refused with status 403 drops the write, while a
                    // retry refused with 403 keeps it. review_changed or mutation_conflict drop it
                    // on any attempt. A status of 500, or no status at all, keeps it for a retry
                    // with the same key.
                    if (place.error.reason in setOf("review_changed", "mutation_conflict") ||
                        previous == null && place.error.status in setOf(400, 403, 404, 409)
                    ) pendingComputerAccess = null
                    false
                }
            }
        } finally {
            // finally runs on every exit, including both returns and a thrown cut-off, so the busy
            // name never outlives the call.
            busy = busy - "computer-access"
            checkInvariant()
        }
    }

    /** Applies a managed setup change at the revision this page shows. Returns a page to open
     *  when a person has to act, otherwise null. */
    suspend fun setup(
        api: ChiefApi,
        summary: AgentSummary,
        model: AgentsModel,
        said: String,
        compose: (ManagedSetupChange) -> Unit,
    ): String? {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent has a setup" }
        pre(said.isNotEmpty()) { "what the change did, in words" }
        if ("setup" in busy) return null
        // The setup revision is preferred, then the authority revision, then the agent's own
        // revision.
        val revision = detail?.managed?.setupRevision
            ?: detail?.managed?.authorityRevision
            ?: detail?.revision
        if (revision == null) {
            notice = AgentsNotice(
                "Chief didn't say which version of ${summary.handle} this is. Look again, then change it.",
                false,
            )
            checkInvariant(); return null
        }
        // maxOf keeps the revision at 1 or above, so a revision of 0 or below is sent as 1.
        val change = ManagedSetupChange(summary.reference, maxOf(1, revision))
        // compose fills in the change. If it adds nothing, the method returns before marking busy
        // or clearing the notice.
        compose(change)
        if (change.isEmpty) return null
        busy = busy + "setup"
        notice = null
        val place = try {
            checkInvariant()
            val context = coroutineContext
            try {
                placeAttempt { setupCall(api, change) }
            } catch (thrown: Throwable) {
                rethrowCut(thrown, context) { notice = cutOffNotice() }
            }
        } catch (thrown: Throwable) {
            busy = busy - "setup"
            throw thrown
        }
        busy = busy - "setup"
        return when (place) {
            is PlaceRead.Got -> {
                notice = AgentsNotice(said, true)
                model.load(api)
                load(api, model.row(summary.id)?.agent ?: summary)
                null
            }
            is PlaceRead.Failed -> {
                val target = place.error.openUrl
                when {
                    // When a person must act and Chief gave a page to open, that URL is returned
                    // and no notice is set. A NEEDS_PERSON error without a URL falls through to
                    // the notice.
                    place.error.code == ChiefError.Code.NEEDS_PERSON && target != null -> target
                    else -> {
                        // UNKNOWN_TOOL is shown with fixed wording asking to update Chief. Any
                        // other error shows its own message.
                        notice = AgentsNotice(
                            if (place.error.code == ChiefError.Code.UNKNOWN_TOOL)
                                "This Chief can't set up agents this way yet. Update Chief, then try again."
                            else place.error.message, false,
                        )
                        // A conflict means the page is behind; read it again.
                        if (place.error.code == ChiefError.Code.CONFLICT) load(api, summary)
                        null
                    }
                }
            }
        }.also { checkInvariant() }
    }

    /** Changes whether the agent reads its person's memory. Returns a page to open when a
     *  person has to act, otherwise null. */
    suspend fun setReading(
        api: ChiefApi,
        summary: AgentSummary,
        model: AgentsModel,
        said: String,
        change: AgentReadingChange,
    ): String? {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent reads its person's memory" }
        pre(said.isNotEmpty()) { "what the change did, in words" }
        // Has the same shape as setup, but sends the change as given. On success it reads only
        // this page; the row comes from the list the model already holds.
        if ("reading" in busy) return null
        busy = busy + "reading"
        notice = null
        val place = try {
            checkInvariant()
            val context = coroutineContext
            try {
                placeAttempt { setReadingCall(api, change) }
            } catch (thrown: Throwable) {
                rethrowCut(thrown, context) { notice = cutOffNotice() }
            }
        } catch (thrown: Throwable) {
            busy = busy - "reading"
            throw thrown
        }
        busy = busy - "reading"
        // Stays null unless a person must act and Chief gave a page to open.
        var door: String? = null
        when (place) {
            is PlaceRead.Got -> {
                notice = AgentsNotice(said, true)
                load(api, model.row(summary.id)?.agent ?: summary)
            }
            is PlaceRead.Failed -> {
                val target = place.error.openUrl
                if (place.error.code == ChiefError.Code.NEEDS_PERSON && target != null) {
                    door = target
                } else {
                    notice = AgentsNotice(
                        if (place.error.code == ChiefError.Code.UNKNOWN_TOOL)
                            "This Chief can't set up agents this way yet. Update Chief, then try again."
                        else place.error.message, false,
                    )
                    // A conflict means the page is behind, so the page is read again.
                    if (place.error.code == ChiefError.Code.CONFLICT) load(api, summary)
                }
            }
        }
        checkInvariant()
        return door
    }

    /** The reference the spaces read uses: a lowercased id, or the agent's reference. */
    fun spacesRef(summary: AgentSummary): String {
        // A UUID id is lowercased with the root locale, so the reference does not depend on the
        // device language. Any other id uses the agent's reference. The postcondition checks that
        // either one is a valid ref.
        val ref = if (AgentsPlaceApi.isUuid(summary.id)) {
            summary.id.lowercase(Locale.ROOT)
        } else {
            summary.reference
        }
        check(ContractKind.POSTCONDITION, AgentsPlaceApi.isRef(ref)) { "an agent by its id or @slug" }
        return ref
    }

    /** Adds the agent to a space or takes it out. The answer is the spaces' fresh read;
     *  a failure is said as a notice and changes nothing. */
    suspend fun changeSpace(space: String, add: Boolean, api: ChiefApi, summary: AgentSummary) {
        pre(summary.id == agentId) { "the page's own agent" }
        pre(AgentSpace.isId(space)) { "a space, by its id" }
        if ("spaces" in busy) return
        // The request carries a single-element list of space ids.
        val spaceIds = listOf(space)
        notice = null
        busy = busy + "spaces"
        val place = try {
            checkInvariant()
            val context = coroutineContext
            try {
                placeAttempt { changeSpace(api, this, summary, add, spaceIds) }
            } catch (thrown: Throwable) {
                rethrowCut(thrown, context) { notice = cutOffNotice() }
            }
        } catch (thrown: Throwable) {
            busy = busy - "spaces"
            throw thrown
        }
        busy = busy - "spaces"
        when (place) {
            is PlaceRead.Got -> {
                // Success replaces spaces with the fresh list the call returns and clears any
                // earlier spaces failure. A failure leaves spaces as they were.
                spaces = place.got
                spacesFailure = null
            }
            is PlaceRead.Failed -> notice = AgentsNotice(place.error.message, false)
        }
        checkInvariant()
    }

    /** Takes the agent out of a space, then reads the page again unless a notice says otherwise. */
    suspend fun leaveSpace(space: String, api: ChiefApi, summary: AgentSummary) {
        pre(summary.id == agentId && AgentSpace.isId(space)) { "the page's own agent, and a space by its id" }
        // Checking busy here keeps this method from reloading the page when changeSpace would
        // return early.
        if ("spaces" in busy) return
        changeSpace(space, false, api, summary)
        // changeSpace clears the notice before sending and sets one only on failure. A notice here
        // therefore means the change failed, and the page is not read again.
        if (notice != null) return
        load(api, summary)
    }

    /** Reads the whole page at once. Only the newest load may change what is shown. */
    suspend fun load(api: ChiefApi, summary: AgentSummary) {
        pre(summary.id == agentId) { "the page's own agent" }
        // Example: load A starts and takes 1, then load B starts and takes 2. When A finishes,
        // generation is 2, so A's answers are dropped.
        val asked = generation + 1L
        generation = asked
        val place = api.agentsPlace
        // Keys are fetched only when the grant covers all keys. Feedback is fetched only for a
        // standing agent; otherwise that read answers null.
        val wantsKeys = summary.grantSummary?.allKeys == true
        val standing = summary.agentKind == AgentKind.STANDING
        // Only the first load shows LOADING; later loads keep showing the held detail while they
        // run.
        if (detail == null) phase = AgentsPhase.LOADING
        val context = coroutineContext
        val answers = try {
            // coroutineScope runs the five reads at once and waits for all of them. A throw from
            // one cancels the others and reaches the catch below.
            coroutineScope {
                checkInvariant()
                val shown = async { placeAttempt { place.agent(summary.reference) } }
                val did = async { loadActivityAttempt(summary, place) }
                val keyList = async { placeAttempt { loadKeys(place, wantsKeys) } }
                val said = async {
                    placeAttempt { if (standing) place.feedback(summary.reference, null) else null }
                }
                val inSpaces = async { loadSpacesAttempt(place, this@AgentPageModel, summary) }
                PageAnswers(shown.await(), did.await(), keyList.await(), said.await(), inSpaces.await())
            }
        } catch (thrown: Throwable) {
            rethrowCut(thrown, context) {
                // A cut-off marks the page failed only if this is still the newest load and
                // nothing has been shown yet.
                if (asked == generation && phase == AgentsPhase.LOADING) {
                    failure = ChiefError.wentWrong()
                    phase = AgentsPhase.FAILED
                }
            }
        }
        if (asked != generation) return
        when (val shown = answers.shown) {
            is PlaceRead.Got -> {
                detail = shown.got
                failure = null
                phase = AgentsPhase.LOADED
            }
            is PlaceRead.Failed -> if (detail == null) {
                failure = shown.error
                phase = AgentsPhase.FAILED
            } else {
                notice = AgentsNotice(shown.error.message, false)
            }
        }
        // A part whose read gives no value keeps its previous list.
        answers.did.value?.let { activity = it }
        answers.keys.value?.let { keys = it }
        when (val said = answers.said) {
            is PlaceRead.Got -> {
                val page = said.got
                feedback = page?.feedback ?: emptyList()
                // A cursor is kept only when the page says more follows; a hasMore of null or
                // false clears it. A null page empties the feedback.
                feedbackCursor = if (page?.hasMore == true) page.nextCursor else null
                feedbackFailure = null
            }
            is PlaceRead.Failed -> feedbackFailure = said.error
        }
        when (val inSpaces = answers.inSpaces) {
            is PlaceRead.Got -> {
                spaces = inSpaces.got
                spacesFailure = null
            }
            is PlaceRead.Failed -> spacesFailure = inSpaces.error
        }
        checkInvariant()
    }

    /** Reads the next page of older runs, keeping each run once. */
    suspend fun earlierRuns(api: ChiefApi, summary: AgentSummary) {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent has runs" }
        // The busy guard stops two page requests from both appending the same next page.
        if ("runs" in busy) return
        busy = busy + "runs"
        val place = try {
            checkInvariant()
            placeAttempt { earlierRunsPage(api, summary, this) }
        } catch (thrown: Throwable) {
            busy = busy - "runs"
            throw thrown
        }
        busy = busy - "runs"
        when (place) {
            is PlaceRead.Got -> {
                val page = place.got
                // Example: recent runs r1, r2 and earlier r3, then a page of r3, r4, r4, adds only
                // r4. seen.add is false for any id already present, including a repeat within the
                // same page.
                val seen = ((detail?.recentRuns ?: emptyList()) + earlierRuns).map { it.id }.toMutableSet()
                earlierRuns = earlierRuns + page.runs.filter { seen.add(it.id) }
                runsCursor = page.next
                // The list is marked ended once a page arrives with no next cursor.
                runsEnd = page.next == null
            }
            is PlaceRead.Failed -> notice = AgentsNotice(place.error.message, false)
        }
        checkInvariant()
    }

    /** Reads the agent's feedback again, or with [append] the next page after [feedbackCursor]. */
    suspend fun loadFeedback(api: ChiefApi, summary: AgentSummary, append: Boolean = false) {
        pre(summary.agentKind == AgentKind.STANDING) { "only a standing agent takes feedback" }
        if ("feedback" in busy) return
        busy = busy + "feedback"
        val place = try {
            checkInvariant()
            placeAttempt {
                api.loadFeedbackPage(summary, append, this@AgentPageModel)
            }
        } catch (thrown: Throwable) {
            busy = busy - "feedback"
            throw thrown
        }
        busy = busy - "feedback"
        when (place) {
            is PlaceRead.Got -> {
                val page = place.got
                // Appending keeps the current feedback and adds only unseen ids. A fresh read
                // replaces the list, which keeps ids unique as the invariant requires.
                feedback = if (append) {
                    val seen = feedback.map { it.id }.toMutableSet()
                    feedback + page.feedback.filter { seen.add(it.id) }
                } else {
                    page.feedback
                }
                feedbackCursor = if (page.hasMore == true) page.nextCursor else null
                feedbackFailure = null
            }
            is PlaceRead.Failed -> feedbackFailure = place.error
        }
        checkInvariant()
    }

    /** Sends a feedback draft. On success the draft is dropped and the feedback is read again;
     *  on failure the draft stays, marked as a conflict when the feedback changed meanwhile.
     *  Returns whether it was saved. */
    suspend fun sendFeedback(
        target: FeedbackTarget,
        api: ChiefApi,
        summary: AgentSummary,
        model: AgentsModel,
    ): Boolean {
        // Nothing is sent without a draft for the target. The busy key includes the target id, so
        // drafts for different targets can be sent at the same time.
        val draft = model.feedbackDrafts[target.id] ?: return false
        val busyKey = "feedback:${target.id}"
        if (busyKey in busy) return false
        val text = draft.body.trim()
        val example = draft.example.trim()
        // Withdraw takes precedence. Without a feedback id the draft gives new feedback; otherwise
        // it revises the existing one.
        val operation = when {
            target.withdraw -> AgentFeedbackWrite.Operation.WITHDRAW
            target.feedbackId == null -> AgentFeedbackWrite.Operation.GIVE
            else -> AgentFeedbackWrite.Operation.REVISE
        }
        // Empty trimmed text is refused, except for a withdrawal, which needs no words. Empty text
        // or an empty example is sent as null.
        if (operation != AgentFeedbackWrite.Operation.WITHDRAW && text.isEmpty()) return false
        val write = AgentFeedbackWrite(
            target.agent,
            operation,
            target.feedbackId,
            text.ifEmpty { null },
            example.ifEmpty { null },
            target.runId,
            target.itemId,
            draft.revision,
            draft.key,
        )
        busy = busy + busyKey
        val place = try {
            // The draft is marked pending inside the try, so a throw from keepDraft also releases
            // the busy key.
            model.keepDraft(draft.copy(pending = true))
            checkInvariant()
            val context = coroutineContext
            try {
                placeAttempt { sendFeedbackCall(api, write) }
            } catch (thrown: Throwable) {
                rethrowCut(thrown, context) { notice = cutOffNotice() }
            }
        } catch (thrown: Throwable) {
            busy = busy - busyKey
            throw thrown
        }
        busy = busy - busyKey
        return when (place) {
            is PlaceRead.Got -> {
                model.discardDraft(target)
                notice = AgentsNotice(
                    if (operation == AgentFeedbackWrite.Operation.WITHDRAW)
                        "Your feedback is withdrawn. Its history stays here."
                    else "Saved your words. The agent's reading of them shows here once it answers.",
                    true,
                )
                // Success reads the feedback list again from its first page, not the whole page.
                loadFeedback(api, summary)
                true
            }
            is PlaceRead.Failed -> {
                val error = place.error
                val conflict = error.code == ChiefError.Code.CONFLICT
                // Example: a CONFLICT keeps the draft with conflict true and pending false. A
                // transient error, or one with no HTTP status, keeps pending true. Any other error
                // clears both flags.
                model.keepDraft(
                    draft.copy(
                        pending = !conflict && (error.isTransient || error.status == null),
                        conflict = conflict,
                    ),
                )
                notice = AgentsNotice(error.message, false)
                checkInvariant()
                false
            }
        }
    }

    /** Moves the current target's draft to the latest revision of its feedback. The draft's
     *  words and key are unchanged; a target no longer shown is ignored. */
    fun applyToCurrent(target: FeedbackTarget, list: AgentsModel) {
        // Returns without change when there is no draft, the target has no feedback id, or the
        // shown feedback no longer holds that id. Ids are compared ignoring case in the root
        // locale.
        val draft = list.feedbackDrafts[target.id] ?: return
        val currentId = target.feedbackId ?: return
        val latest = feedback.firstOrNull {
            it.id.lowercase(Locale.ROOT) == currentId.lowercase(Locale.ROOT)
        } ?: return
        // Only the revision and the two flags change, so the draft's words and key carry over to
        // the new revision.
        list.keepDraft(draft.copy(revision = latest.current.revision, pending = false, conflict = false))
        post(list.feedbackDrafts[target.id]?.revision == latest.current.revision) {
            "the draft is at the current revision"
        }
        checkInvariant()
    }

    fun dismissNotice() {
        notice = null
        checkInvariant()
    }

    fun say(words: String, ok: Boolean) {
        notice = AgentsNotice(words, ok)
        checkInvariant()
    }

    fun beginComputerAccessReview() {
        // A failure tied to a still-pending write stays visible during review; otherwise the old
        // failure is cleared.
        if (pendingComputerAccess == null) computerAccessFailure = null
        checkInvariant()
    }

    /** The screen is shown again: reads the list, then this page. */
    suspend fun cameBack(api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        // The list is read before the page, so load gets the row's fresher summary when there is
        // one.
        model.load(api)
        load(api, model.row(summary.id)?.agent ?: summary)
    }

    fun checkInvariant() {
        // These rules hold after each change: a failed page has a reason, a loaded page has its
        // agent, and busy names are non-empty. A saving page also holds its write, and feedback
        // ids and space ids each appear once.
        invariant(phase != AgentsPhase.FAILED || failure != null) { "a failed read says why" }
        invariant(phase != AgentsPhase.LOADED || detail != null) { "a loaded page holds its agent" }
        invariant(busy.all { it.isNotEmpty() }) { "each action has a name" }
        invariant(!savingComputerAccess || pendingComputerAccess != null) { "a pending save retains its exact write" }
        invariant(feedback.map { it.id }.toSet().size == feedback.size) { "each piece of feedback once" }
        val shownSpaces = spaces
        invariant(
            shownSpaces == null || shownSpaces.map { it.spaceId }.toSet().size == shownSpaces.size,
        ) { "each space once" }
    }

    companion object {
        /** A text's non-empty paragraphs, trimmed, each once. */
        fun paragraphs(text: String): List<String> {
            // out collects finished paragraphs in order; block gathers the lines of the paragraph
            // being read.
            val out = ArrayList<String>(); val block = ArrayList<String>()
            // The appended empty string acts as a final blank line, so the last block is flushed.
            // Removing \r lets CRLF text split the same way as LF text.
            for (raw in text.split("\n").map { it.removeSuffix("\r") } + "") {
                // A whitespace-only line ends a block. Lines inside a block keep their own
                // spacing; only the joined block is trimmed.
                if (raw.isBlank()) {
                    val joined = block.joinToString("\n").trim()
                    // Example: "a\r\n\r\n b \n\nA\n\na" gives ["a", "b", "A"]. The last "a"
                    // repeats an earlier paragraph and is skipped; the comparison is
                    // case-sensitive, so "A" stays.
                    if (joined.isNotEmpty() && joined !in out) out.add(joined)
                    block.clear()
                } else block.add(raw)
            }
            val result = out.toList()
            check(
                ContractKind.POSTCONDITION,
                result.all { r -> r.isNotEmpty() && r == r.trim() } && result.toSet().size == result.size,
            ) { "non-empty paragraphs, trimmed, each once" }
            return result
        }
    }

    /**
     * Carries the five concurrent reads of one load together, so their answers are applied only
     * after the generation check.
     */
    class PageAnswers(
        val shown: PlaceRead<AgentDetail>,
        val did: PlaceRead<List<AgentActivity>>,
        val keys: PlaceRead<List<AgentKey>>,
        val said: PlaceRead<AgentFeedbackPage?>,
        val inSpaces: PlaceRead<List<AgentSpace>>,
    )
}

/** Rethrows [thrown]; when it cut the work short and the caller still runs, [onCut] says so first. */
private inline fun rethrowCut(thrown: Throwable, context: CoroutineContext, onCut: () -> Unit): Nothing {
    try {
        // Boundary.fails decides whether the throwable cut the work short. onCut runs only while
        // the caller's context is still active.
        if (Boundary.fails(thrown)) {
            try {
                if (context.isActive) onCut()
            } catch (inner: Throwable) {
                // An error from onCut that Boundary.contains is swallowed, so the original
                // throwable is what escapes. Any other error escapes in its place.
                if (!Boundary.contains(inner)) throw inner
            }
        }
        // The function always throws. Its Nothing return type lets callers use it as a branch of a
        // try expression.
        throw thrown
    } catch (cancellation: CancellationException) {
        if (context.isActive) {
            try {
                onCut()
            } catch (inner: Throwable) {
                if (!Boundary.contains(inner)) throw inner
            }
        }
        throw cancellation
    }
}
