/*
 * Shows and drives the review of one agent setup draft: the page reads the draft and lets the user
 * edit fields, pick capabilities, let the place fill it in, apply it, undo the applied change or
 * discard it. Each action is a suspend function launched from the page's coroutine scope. The
 * actions share the page's MutableState holders: a busy flag that keeps them from overlapping, a
 * problem message and the shown review. Before acting, each action compares the hash of the draft
 * it was started on with the shown one. Results come in through accept, which drops the
 * full-access confirmation whenever the hash changes, and a change or apply that ends with a
 * problem reads the draft again.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setupDraft
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.LifecycleEventEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.spaces.rememberOwnHands
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Choices for the cadence field: the value kept in the edit text and
 * the label shown for it. */
val schedules = listOf("keep" to "Keep this choice", "" to "When asked", "morning" to "Every morning", "weekdays" to "Weekday mornings")

/** The cadence field value for a schedule choice; any other choice
 * clears the schedule. */
fun cadence(schedule: String): JsonElement = when (schedule) {
    "morning" -> JsonObject(
        mapOf(
            "rrule" to JsonPrimitive("FREQ=DAILY;BYHOUR=8;BYMINUTE=0"),
            "tz_mode" to JsonPrimitive("owner"),
            "words" to JsonPrimitive("Every day at 08:00"),
        ),
    )
    "weekdays" -> JsonObject(
        mapOf(
            "rrule" to JsonPrimitive("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;BYHOUR=8;BYMINUTE=0"),
            "tz_mode" to JsonPrimitive("owner"),
            "words" to JsonPrimitive("Mon, Tue, Wed, Thu, Fri at 08:00"),
        ),
    )
    else -> JsonNull
}

/** Run a place call; a failure or a cancellation while still active
 * shows the generic problem message before it is rethrown. */
private suspend fun <Result> cutOff(
    error: MutableState<String?>,
    body: suspend () -> Result,
): Result {
    // Captured once, so both handlers test the calling coroutine itself; once that coroutine is
    // cancelled, isActive is false and no message is written.
    val context = currentCoroutineContext()
    try {
        try {
            // A returned result passes through unchanged; only thrown failures are handled.
            return body()
        } catch (failure: Throwable) {
            // Only failures that Boundary.fails accepts get the generic message; any other
            // throwable goes straight to the rethrow below.
            if (Boundary.fails(failure)) {
                try {
                    if (context.isActive) {
                        error.value = ChiefError.wentWrong().message
                    }
                } catch (unexpected: Throwable) {
                    // Trouble while writing the message is swallowed only when Boundary.contains
                    // accepts it, so the original failure stays the one that is rethrown.
                    if (!Boundary.contains(unexpected)) throw unexpected
                }
            }
            // The failure is always rethrown, so callers see the same exception whether or not a
            // message was shown.
            throw failure
        }
    } catch (cancelled: CancellationException) {
        // A CancellationException reaches this handler both when the body threw it and when the
        // inner handler rethrew it. The message is written only while the caller is still active,
        // that is when the cancellation did not come from cancelling this coroutine.
        if (context.isActive) {
            try {
                error.value = ChiefError.wentWrong().message
            } catch (unexpected: Throwable) {
                if (!Boundary.contains(unexpected)) throw unexpected
            }
        }
        // Rethrown so that structured concurrency still unwinds the caller.
        throw cancelled
    }
}

/** Read the draft again. The result is taken only when nothing is busy
 * and the shown draft did not change during the read; a failure is
 * shown only while no draft is shown yet. */
private suspend fun refresh(
    review: MutableState<AgentSetupReview?>,
    error: MutableState<String?>,
    api: ChiefApi,
    busy: MutableState<Boolean>,
    fullAccessConfirmed: MutableState<Boolean>,
    id: String,
) {
    // The hash shown before the read; the result is taken later only if the shown hash still
    // equals it. For example, if a change swaps hash A for B while this read is in flight, the
    // read's copy is dropped.
    val shown = review.value?.hash
    val context = currentCoroutineContext()
    val outcome = try {
        try {
            placeAttempt { api.agentsPlace.setupDraft(id) }
        } catch (failure: Throwable) {
            if (Boundary.fails(failure)) {
                try {
                    // Once a draft is on screen, a failed re-read leaves it and any earlier
                    // message as they are; the generic message is only for the first load.
                    if (context.isActive && review.value == null) {
                        error.value = ChiefError.wentWrong().message
                    }
                } catch (unexpected: Throwable) {
                    if (!Boundary.contains(unexpected)) throw unexpected
                }
            }
            throw failure
        }
    } catch (cancelled: CancellationException) {
        // Same rule for cancellations: a message only while the caller is active and nothing is
        // shown yet.
        if (context.isActive) {
            try {
                if (review.value == null) {
                    error.value = ChiefError.wentWrong().message
                }
            } catch (unexpected: Throwable) {
                if (!Boundary.contains(unexpected)) throw unexpected
            }
        }
        throw cancelled
    }
    // A Got result is dropped while busy, because the running action accepts its own result. It is
    // also dropped when the shown hash moved on during the read.
    when (outcome) {
        is PlaceRead.Got -> if (!busy.value && review.value?.hash == shown) {
            accept(review, fullAccessConfirmed, outcome.got)
        }
        is PlaceRead.Failed -> if (review.value == null) {
            // A reported failure replaces the message only when no draft is shown, matching the
            // thrown-failure case above.
            error.value = outcome.error.message
        }
    }
}

/** Accept a reviewed draft as the screen's view of the draft. The
 * full-access confirmation belongs to the draft it was given on: when
 * the accepted draft differs, it goes back to unconfirmed. */
private fun accept(
    review: MutableState<AgentSetupReview?>,
    fullAccessConfirmed: MutableState<Boolean>,
    next: AgentSetupReview,
) {
    // Going from no draft to the first one compares null with a hash, so the confirmation starts
    // unchecked. Accepting the same hash again, for example a refresh that finds nothing new,
    // keeps it.
    if (review.value?.hash != next.hash) fullAccessConfirmed.value = false
    review.value = next
}

/** Edit fields of the shown draft, only while it is still the draft
 * on screen. */
private suspend fun change(
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    error: MutableState<String?>,
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
    current: AgentSetupReview,
    fields: JsonObject,
    ready: Boolean? = null,
) {
    // A second action while one runs is ignored without a message.
    if (busy.value) return
    val draft = current.hash
    // The draft the caller edited, such as the one an edit dialog opened on, must still be the
    // shown one. Otherwise nothing is sent and the user is told to reopen the field.
    if (draft != review.value?.hash) {
        error.value = "The review changed. Open the field again."
        return
    }
    // Set before the first suspension, so a tap arriving meanwhile sees busy and returns.
    busy.value = true
    try {
        // Cleared first, so a leftover message from an earlier action does not start the re-read
        // below.
        error.value = null
        when (
            val outcome = cutOff(error) {
                // The edited fields are sent against the draft in current; a Got reply becomes the
                // shown draft.
                placeAttempt { changeReview(api, current, fields, ready) }
            }
        ) {
            is PlaceRead.Got -> accept(review, fullAccessConfirmed, outcome.got)
            is PlaceRead.Failed -> error.value = outcome.error.message
        }
    } finally {
        // Released before the re-read, because refresh drops its result while busy is true.
        busy.value = false
    }
    // On a problem, re-read the draft as it is now.
    if (error.value != null) refresh(review, error, api, busy, fullAccessConfirmed, current.id)
}

/** Ask the place to fill in the shown draft and accept what comes
 * back. */
private suspend fun fill(
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    error: MutableState<String?>,
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
    current: AgentSetupReview,
) {
    // Unlike change, a busy screen or a stale draft makes this return without any message.
    if (busy.value || current.hash != review.value?.hash) return
    busy.value = true
    try {
        error.value = null
        when (
            val outcome = cutOff(error) {
                placeAttempt { fillReview(api, current) }
            }
        ) {
            is PlaceRead.Got -> accept(review, fullAccessConfirmed, outcome.got)
            is PlaceRead.Failed -> error.value = outcome.error.message
        }
    } finally {
        busy.value = false
    }
}

/** Apply the shown draft. The caller has already marked the screen
 * busy. */
private suspend fun apply(
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
    error: MutableState<String?>,
    applied: MutableState<List<String>>,
    made: MutableState<String?>,
    undoChange: MutableState<String?>,
    firstRun: MutableState<Pair<String, String>?>,
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    current: AgentSetupReview,
) {
    // busy is not set here, because the caller set it before launching; the finally below is what
    // releases it.
    try {
        when (
            val outcome = cutOff(error) {
                placeAttempt { applyReview(api, current, fullAccessConfirmed) }
            }
        ) {
            is PlaceRead.Failed -> error.value = outcome.error.message
            is PlaceRead.Got -> {
                val result = outcome.got
                // The reply's own problem replaces the message, and a null problem clears it, so
                // the re-read below runs only when the apply reported one.
                error.value = result.problem
                // These results make the page's open flag false, which hides the edit controls
                // from then on.
                applied.value = result.applied
                made.value = result.agent
                undoChange.value = result.undoChange
                // The first-run change is kept together with the id of the draft it belongs to, or
                // cleared when the reply has none.
                firstRun.value = result.firstRunChange?.let { current.id to it }
            }
        }
    } finally {
        // Released before the re-read for the same reason as in change: refresh ignores its result
        // while busy.
        busy.value = false
    }
    // On a problem, re-read the draft as it is now.
    if (error.value != null) refresh(review, error, api, busy, fullAccessConfirmed, current.id)
}

/** Take back what this screen applied. */
private suspend fun undo(
    busy: MutableState<Boolean>,
    api: ChiefApi,
    error: MutableState<String?>,
    undone: MutableState<String?>,
    applied: MutableState<List<String>>,
    undoChange: MutableState<String?>,
    firstRun: MutableState<Pair<String, String>?>,
    made: MutableState<String?>,
    expected: String,
) {
    if (busy.value) return
    busy.value = true
    try {
        when (
            val outcome =
                cutOff(error) { placeAttempt { undoSetupChange(api, expected) } }
        ) {
            is PlaceRead.Got -> {
                // A successful undo clears every applied result. Because undone is now set, the
                // page stays closed to editing.
                undone.value = outcome.got
                error.value = null
                applied.value = emptyList()
                undoChange.value = null
                firstRun.value = null
                made.value = null
            }
            is PlaceRead.Failed -> error.value = outcome.error.message
        }
    } finally {
        busy.value = false
    }
}

/** Load the organization's capabilities and open the selector with the
 * capabilities the draft already lists. */
private suspend fun chooseCaps(
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    api: ChiefApi,
    error: MutableState<String?>,
    candidates: MutableState<List<CandidateCap>>,
    chosen: MutableState<Set<String>>,
    loadedDraft: MutableState<AgentSetupReview?>,
    current: AgentSetupReview,
) {
    // No organization, a busy screen, a stale draft or a new-company draft each return without a
    // message. The page hides the button in the first and last cases.
    val orgId = current.orgId ?: return
    if (busy.value || current.hash != review.value?.hash) return
    if (current.newCompany) return
    busy.value = true
    try {
        when (
            val outcome = cutOff(error) {
                placeAttempt { chooseCaps(api, orgId) }
            }
        ) {
            is PlaceRead.Got -> {
                candidates.value = outcome.got
                // The ticks start from the capIds already in the draft's caps array. Entries
                // without a string capId are skipped, and a missing array gives no ticks.
                chosen.value = current.fields["caps"].array
                    ?.mapNotNull { it["capId"].string }
                    ?.toSet()
                    ?: emptySet()
                // Set last, after the candidates and ticks, because a non-null value is what opens
                // the capability dialog on the page.
                loadedDraft.value = current
            }
            is PlaceRead.Failed -> error.value = outcome.error.message
        }
    } finally {
        busy.value = false
    }
}

/** Throw the shown draft away and leave the page. */
private suspend fun discard(
    agents: AgentsModel,
    busy: MutableState<Boolean>,
    review: MutableState<AgentSetupReview?>,
    error: MutableState<String?>,
    api: ChiefApi,
    current: AgentSetupReview,
) {
    // Silently skipped while busy or when the shown draft moved on.
    if (busy.value || current.hash != review.value?.hash) return
    busy.value = true
    try {
        error.value = null
        when (
            val outcome = cutOff(error) {
                // Only a Got reply moves on through the model; a failure keeps the page open with
                // its message.
                placeAttempt { dropReview(api, current) }
            }
        ) {
            is PlaceRead.Got -> agents.movedOn(null)
            is PlaceRead.Failed -> error.value = outcome.error.message
        }
    } finally {
        busy.value = false
    }
}

/** The review page for one setup draft. */
@Composable
fun AgentSetupReviewPage(model: AgentsModel, api: ChiefApi, links: AgentsLinks, draftId: String) {
    // pre rejects a draftId that AgentSpace.isId does not accept, before any state is created.
    pre(AgentSpace.isId(draftId)) { "a draft by id" }
    val scope = rememberCoroutineScope()
    val colors = Chief.colors
    val context = LocalContext.current
    val browser = remember(context, api) { SetupBrowser(context, api) }
    // When the model has just built a draft with this same id, it is shown at once instead of
    // waiting for the first read.
    val review = remember { mutableStateOf(model.newAgentBuilt?.review?.takeIf { it.id == draftId }) }
    val editing = remember { mutableStateOf<Editing?>(null) }
    val editText = remember { mutableStateOf("") }
    val choosingCaps = remember { mutableStateOf<AgentSetupReview?>(null) }
    val availableCaps = remember { mutableStateOf(emptyList<CandidateCap>()) }
    val selectedCaps = remember { mutableStateOf(emptySet<String>()) }
    // The one lock shared by every action below; each checks it and sets it before its first
    // suspension.
    val busy = remember { mutableStateOf(false) }
    // The message shared by every action; it is passed wherever an action takes error.
    val problem = remember { mutableStateOf<String?>(null) }
    val undone = remember { mutableStateOf<String?>(null) }
    val applied = remember { mutableStateOf(emptyList<String>()) }
    val made = remember { mutableStateOf<String?>(null) }
    val undoChange = remember { mutableStateOf<String?>(null) }
    val firstRun = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Reset whenever accept takes a draft with a different hash.
    val fullAccessConfirmed = remember { mutableStateOf(false) }
    // When the callback gets a message, it shows it and releases busy, which turnOn set before
    // handing the work over. A null message only clears the problem.
    val ownHands = rememberOwnHands { message: String? ->
        problem.value = message
        if (message != null) busy.value = false
    }

    // Runs once per draftId, even when a draft from the model is already shown, so the screen
    // catches up with the place.
    LaunchedEffect(draftId) {
        refresh(review, problem, api, busy, fullAccessConfirmed, draftId)
    }
    // While the draft is pending, re-read it every two seconds, at most 90 times.
    LaunchedEffect(review.value?.id, review.value?.pending) {
        val id = review.value?.id ?: return@LaunchedEffect
        // 90 rounds of about two seconds bound the polling to roughly three minutes. A round that
        // finds the screen busy still counts but skips the read.
        repeat(90) {
            if (review.value?.pending != true) return@LaunchedEffect
            delay(2000L)
            if (!busy.value) refresh(review, problem, api, busy, fullAccessConfirmed, id)
        }
    }
    // Coming back from the setup browser, read the draft again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only a resume that cameBack reports as the return from the browser starts a read; other
        // resumes do nothing.
        if (browser.cameBack()) {
            review.value?.let { current ->
                scope.launch { refresh(review, problem, api, busy, fullAccessConfirmed, current.id) }
            }
        }
    }

    val current = review.value
    // Both confirmations are remembered per draft id and version, so a new version of the draft
    // asks again before discarding or undoing.
    val confirmingDiscard = remember(current?.id, current?.version) { mutableStateOf(false) }
    val confirmingUndo = remember(current?.id, current?.version) { mutableStateOf(false) }
    // Nothing has been applied or undone yet, so the draft can still change.
    val open = undone.value == null && made.value == null && applied.value.isEmpty()

    // Takes the draft the button was drawn for, and does nothing when busy or when the shown draft
    // moved on.
    val turnOn: (AgentSetupReview) -> Unit = { shown ->
        if (!busy.value && shown.hash == review.value?.hash) {
            problem.value = null
            val work: () -> Unit = {
                scope.launch {
                    apply(api, fullAccessConfirmed, problem, applied, made, undoChange, firstRun, busy, review, shown)
                }
            }
            // Set before the work runs or is handed to ownHands, so repeated taps are ignored
            // until apply's finally, or the ownHands callback with a message, releases it.
            busy.value = true
            // Example: a draft that updates an agent named Helper gives the label "Apply changes
            // to Helper"; an unnamed new one gives "Set up this agent".
            val verb = if (shown.updatesAgent) "Apply changes to" else "Set up"
            try {
                // A draft that needs unlocking goes to ownHands with that label and the work to
                // run; otherwise apply starts right away.
                if (shown.needsUnlock) {
                    ownHands("$verb ${shown.name ?: "this agent"}", work)
                } else {
                    work()
                }
            } catch (failure: Throwable) {
                // If launching fails with a failure Boundary.fails accepts, busy is released so
                // the screen does not stay locked, and the failure is rethrown.
                if (Boundary.fails(failure)) {
                    try {
                        busy.value = false
                    } catch (unexpected: Throwable) {
                        if (!Boundary.contains(unexpected)) throw unexpected
                    }
                }
                throw failure
            }
        }
    }
    val openMade: (String) -> Unit = { agent ->
        scope.launch { loadAndOpenAgent(model, api, agent) }
    }

    // With a card, the whole page is NewAgentReview, given the same state and the same actions as
    // lambdas. Because of the early return, the page below and both dialogs are not composed in
    // that case.
    val card = current?.card
    if (current != null && card != null) {
        NewAgentReview(
            model,
            api,
            current,
            card,
            open,
            busy.value,
            problem.value,
            undone.value,
            applied.value,
            made.value,
            undoChange.value,
            firstRun.value,
            fullAccessConfirmed.value,
            { fullAccessConfirmed.value = it },
            { fields -> scope.launch { change(busy, review, problem, api, fullAccessConfirmed, current, fields) } },
            { turnOn(current) },
            openMade,
            { scope.launch { discard(model, busy, review, problem, api, current) } },
            { change -> scope.launch { undo(busy, api, problem, undone, applied, undoChange, firstRun, made, change) } },
            { url, signIn -> scope.launch { browser.open(url, signIn) } },
        )
        return
    }

    // Falls back to a generic title while the draft is not read yet or has no name.
    val title = current?.name?.let { "Review $it" } ?: "Review agent"
    AgentsSubPage(title, back = model::pop) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            problem.value?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
            if (current == null) {
                ChiefText("Reading the draft…", ChiefType.small, colors.textSecondary)
            } else {
                // The ask-before boxes are enabled only while the draft is open and no action
                // runs.
                CapReviewLines(current, open && !busy.value) { cap, operation, ask ->
                    val entry = capInput(cap, current)
                    val caps = current.fields["caps"].array
                    if (entry != null && caps != null) {
                        // The operation's text is the key in askBefore, and adding the pair
                        // replaces an existing answer. Example: {"send":false} plus a tick gives
                        // {"send":true}.
                        val asks = entry["askBefore"].obj.orEmpty() + (operation.text to JsonPrimitive(ask))
                        val next = caps.toMutableList()
                        // The entry is replaced in place at cap.index and the whole caps array is
                        // sent, so every other capability keeps its entry and order.
                        next[cap.index] = JsonObject(entry + ("askBefore" to JsonObject(asks)))
                        scope.launch {
                            change(busy, review, problem, api, fullAccessConfirmed, current, JsonObject(mapOf("caps" to JsonArray(next))))
                        }
                    }
                }
                // Editing, choosing, filling, applying and discarding are offered only while the
                // draft is open; after an apply or undo, only the results remain.
                if (open) {
                    for (kind in Edit.entries) {
                        ChiefButton(
                            {
                                // Cadence starts on the keep choice, which leaves Save disabled
                                // until another schedule is picked. Other fields start empty
                                // rather than with the draft's value.
                                editText.value = if (kind == Edit.CADENCE) "keep" else ""
                                // The dialog keeps the draft it was opened on; change later
                                // refuses it when the shown draft has moved on.
                                editing.value = Editing(kind, current)
                            },
                            ButtonKind.QUIET,
                        ) { Text(kind.title) }
                    }
                    // Matches chooseCaps, which returns early for drafts without an organization
                    // or for a new company.
                    if (current.orgId != null && !current.newCompany) {
                        ChiefButton(
                            { scope.launch { chooseCaps(busy, review, api, problem, availableCaps, selectedCaps, choosingCaps, current) } },
                            ButtonKind.QUIET,
                        ) { Text("Choose capabilities") }
                    }
                    ChiefButton(
                        { scope.launch { fill(busy, review, problem, api, fullAccessConfirmed, current) } },
                        ButtonKind.QUIET,
                    ) { Text("Fill in the rest") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The full-access confirmation; accept unticks it whenever it takes a
                        // draft with a different hash.
                        Checkbox(fullAccessConfirmed.value, { fullAccessConfirmed.value = it })
                        ChiefText("Give it full access", ChiefType.small, colors.text)
                    }
                    // Also disabled while the draft is pending, which the polling above waits out.
                    ChiefButton({ turnOn(current) }, enabled = !busy.value && !current.pending) {
                        Text(if (current.updatesAgent) "Apply changes" else "Set up")
                    }
                    // Discard takes two taps: the first only reveals the confirming button.
                    if (confirmingDiscard.value) {
                        ChiefButton(
                            { scope.launch { discard(model, busy, review, problem, api, current) } },
                            ButtonKind.QUIET,
                        ) { Text("Discard this draft") }
                    } else {
                        ChiefButton({ confirmingDiscard.value = true }, ButtonKind.QUIET) { Text("Discard") }
                    }
                }
                undone.value?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
                made.value?.let { agent ->
                    ChiefButton({ openMade(agent) }) { Text("Open the agent") }
                }
                // Offered only while the apply reply left an undo change, and it also takes two
                // taps.
                undoChange.value?.let { change ->
                    if (confirmingUndo.value) {
                        ChiefButton(
                            {
                                // The confirmation is dropped before launching, so a failed undo
                                // shows the Undo button again rather than Undo now.
                                confirmingUndo.value = false
                                scope.launch { undo(busy, api, problem, undone, applied, undoChange, firstRun, made, change) }
                            },
                            ButtonKind.QUIET,
                        ) { Text("Undo now") }
                    } else {
                        ChiefButton({ confirmingUndo.value = true }, ButtonKind.QUIET) { Text("Undo") }
                    }
                }
            }
        }
    }

    // An open edit dialog; every way of closing it sets editing back to null.
    val changed = editing.value
    if (changed != null) {
        val kind = changed.kind
        val filled = editText.value.isNotBlank()
        // Public searches and pages are edited as one entry per line.
        val isList = kind == Edit.PUBLIC_SEARCHES || kind == Edit.PUBLIC_PAGES
        // Remembered inside the dialog branch, so the schedule menu starts closed each time a
        // dialog opens.
        val choosingWhen = remember { mutableStateOf(false) }
        AlertDialog(
            { editing.value = null },
            {
                // Save is enabled only when not busy. For cadence, a choice other than keep must
                // be picked; lists may be saved empty, which clears them; plain text must not be
                // blank.
                ChiefButton(
                    {
                        // Cadence becomes a schedule object, lists one entry per non-empty line.
                        val value: JsonElement = when {
                            // Example: choosing When asked stores an empty string, which cadence
                            // turns into JsonNull and so clears the schedule.
                            kind == Edit.CADENCE -> cadence(editText.value)
                            // Lines are trimmed and blank ones dropped, so the lines " news ", ""
                            // and "maps" give ["news","maps"].
                            isList -> JsonArray(
                                editText.value.lineSequence()
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }
                                    .map { JsonPrimitive(it) }
                                    .toList(),
                            )
                            else -> JsonPrimitive(editText.value)
                        }
                        // The dialog closes before the change starts; the draft sent with it is
                        // the one the dialog was opened on.
                        editing.value = null
                        scope.launch {
                            change(busy, review, problem, api, fullAccessConfirmed, changed.review, JsonObject(mapOf(kind.field to value)))
                        }
                    },
                    enabled = !busy.value && (if (kind == Edit.CADENCE) editText.value != "keep" else isList || filled),
                ) { Text("Save") }
            },
            {
                ChiefButton({ editing.value = null }, ButtonKind.QUIET) { Text("Cancel") }
            },
            {
                ChiefText(kind.title, ChiefType.uiStrong, colors.text)
            },
            {
                if (kind == Edit.CADENCE) {
                    Box {
                        ChiefButton({ choosingWhen.value = true }, ButtonKind.SECONDARY) {
                            // Shows the label of the current choice, or nothing when the text
                            // matches no choice.
                            Text(schedules.firstOrNull { it.first == editText.value }?.second.orEmpty())
                        }
                        DropdownMenu(expanded = choosingWhen.value, onDismissRequest = { choosingWhen.value = false }) {
                            for ((value, label) in schedules) {
                                DropdownMenuItem(
                                    text = { ChiefText(label, ChiefType.ui, colors.text) },
                                    onClick = {
                                        editText.value = value
                                        choosingWhen.value = false
                                    },
                                )
                            }
                        }
                    }
                } else {
                    // Input longer than the kind's limit is cut to that limit on each change.
                    ChiefField(
                        editText.value,
                        { editText.value = it.take(kind.limit) },
                        kind.title,
                        Modifier.fillMaxWidth().heightIn(min = 70.dp),
                        singleLine = false,
                    )
                }
            },
        )
    }

    // A non-null draft from chooseCaps opens the capability dialog.
    val capsDraft = choosingCaps.value
    if (capsDraft != null) {
        AlertDialog(
            { choosingCaps.value = null },
            {
                ChiefButton(
                    {
                        // Drop reused capabilities that were unticked, then add newly ticked ones.
                        val available = availableCaps.value.map { it.capId }.toSet()
                        // Only reuse entries whose capId is in the organization's list and is not
                        // ticked are removed. Other kinds, and reuse entries for capIds the list
                        // lacks, stay as they are.
                        val kept = (capsDraft.fields["caps"].array ?: emptyList()).filterNot { element ->
                            val capId = element["capId"].string
                            element["kind"].string == "reuse" && capId in available && capId !in selectedCaps.value
                        }
                        val present = kept.mapNotNull { it["capId"].string }.toSet()
                        // Ticked capIds not yet present are added as reuse entries in sorted
                        // order. Example: caps reuse A, reuse B and an author entry, list {A, B},
                        // ticks {A, D}: reuse A and the author entry are kept, and D is added
                        // after them.
                        val added = (selectedCaps.value - present).sorted().map {
                            JsonObject(mapOf("kind" to JsonPrimitive("reuse"), "capId" to JsonPrimitive(it)))
                        }
                        val caps = kept + added
                        // The dialog closes first. The change is sent against the draft the dialog
                        // was loaded for, and change rejects it if that draft is no longer shown.
                        choosingCaps.value = null
                        scope.launch {
                            change(busy, review, problem, api, fullAccessConfirmed, capsDraft, JsonObject(mapOf("caps" to JsonArray(caps))))
                        }
                    },
                    enabled = !busy.value,
                ) { Text("Save") }
            },
            {
                ChiefButton({ choosingCaps.value = null }, ButtonKind.QUIET) { Text("Cancel") }
            },
            {
                ChiefText("Capabilities", ChiefType.uiStrong, colors.text)
            },
            {
                // The list is capped at 260 dp and scrolls beyond that.
                Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                    if (availableCaps.value.isEmpty()) {
                        ChiefText("No capabilities available in this organization.", ChiefType.small, colors.textSecondary)
                    }
                    for (cap in availableCaps.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Ticks only change the local set; nothing is sent until Save.
                            Checkbox(cap.capId in selectedCaps.value, { checked ->
                                selectedCaps.value = if (checked) selectedCaps.value + cap.capId else selectedCaps.value - cap.capId
                            })
                            ChiefText(cap.title, ChiefType.ui, colors.text)
                        }
                    }
                }
            },
        )
    }
}

/** One block per capability: its status, problem, compromise and the
 * operations it may ask about first. */
@Composable
fun CapReviewLines(
    review: AgentSetupReview,
    enabled: Boolean,
    onAsk: (AgentSetupReview.Cap, AgentSetupReview.Operation, Boolean) -> Unit,
) {
    val colors = Chief.colors
    // One column per cap in review.caps, in that order.
    for (cap in review.caps) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            ChiefText(cap.label, ChiefType.uiStrong, colors.text)
            ChiefText(capStatus(cap.verdict), ChiefType.small, colors.textSecondary)
            cap.problem?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
            cap.compromise?.let { compromise ->
                val showsCompromise = remember(cap.index) { mutableStateOf(false) }
                ChiefButton({ showsCompromise.value = !showsCompromise.value }, ButtonKind.QUIET, true) {
                    Text("Compromise")
                }
                if (showsCompromise.value) {
                    ChiefText(compromise, ChiefType.small, colors.textSecondary)
                }
            }
            for (operation in cap.operations) {
                // Non-critical operations that are not set to ask are shown as plain text.
                if (!operation.critical && operation.askBefore != true) {
                    ChiefText(operation.text, ChiefType.small, colors.textSecondary)
                } else if (operation.askBefore != null && capInput(cap, review) != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(operation.askBefore == true, { onAsk(cap, operation, it) }, enabled = enabled)
                        ChiefText("Check with you before it ${operation.text}?", ChiefType.small, colors.text)
                    }
                } else {
                    // Otherwise the answer is read-only, and a missing answer shows as No.
                    ChiefText(
                        "Check with you before it ${operation.text}? ${if (operation.askBefore == true) "Yes" else "No"}",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                }
            }
        }
    }
}

/** The draft's own entry for a capability, when it is one whose
 * questions can be changed here. */
fun capInput(cap: AgentSetupReview.Cap, review: AgentSetupReview): Map<String, JsonElement>? {
    // Only capabilities with verdict passed or catalog can be edited.
    if (cap.verdict != "passed" && cap.verdict != "catalog") return null
    // The entry is looked up by cap.index in the draft's caps array. A missing array, an index out
    // of range or an entry that is not an object gives null.
    val entry = review.fields["caps"].array?.getOrNull(cap.index)?.obj ?: return null
    // Only entries of kind version, author or mcp are returned.
    return entry.takeIf { it["kind"].string in setOf("version", "author", "mcp") }
}

/**
 * Any verdict not listed here shows as Needs attention.
 */
fun capStatus(verdict: String): String = when (verdict) {
    "passed" -> "Drafted and rehearsed"
    "reused" -> "Reused"
    "catalog" -> "From its connected MCP catalog"
    "running" -> "In progress"
    "dropped" -> "Left out"
    else -> "Needs attention"
}
