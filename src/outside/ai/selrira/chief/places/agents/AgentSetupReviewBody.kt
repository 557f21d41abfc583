/*
 * Renders the review page for an agent setup draft and starts the network actions a reader can
 * take from it. The display state and the code that writes it share the MutableState holders
 * passed in. invoke reads those holders to decide which notes, cards and buttons appear, and each
 * private launch helper writes them from a coroutine on the given scope, which redraws the page.
 * The review to display comes in as shown. From it the reader can turn the setup on or save it as
 * a draft, then undo, check again or open a browser route. The apply, undo and recheck helpers set
 * the busy flag, which disables most footer buttons while it is set.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The review-page body: problem and status notes, the decision card, the section cards and the footer actions. */
private class AgentSetupReviewBody(
    private val shown: AgentSetupReview?,
    private val palette: Palette,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val draftId: String,
    private val unchangedOpenState: MutableState<Boolean>,
    private val canEdit: Boolean,
    private val browser: SetupBrowser,
    private val problemState: MutableState<String?>,
    private val statusMessageState: MutableState<String?>,
    private val appliedState: MutableState<List<String>>,
    private val reviewState: MutableState<AgentSetupReview?>,
    private val busyState: MutableState<Boolean>,
    private val fullAccessConfirmedState: MutableState<Boolean>,
    private val reasonOpenState: MutableState<Boolean>,
    private val editTextState: MutableState<String?>,
    private val editingState: MutableState<Boolean>,
    private val availableCapsState: MutableState<List<AgentSetupReview.Capability>>,
    private val selectedCapsState: MutableState<List<String>>,
    private val choosingCapsState: MutableState<Boolean>,
    private val links: AgentsLinks,
    private val firstRunReceiptState: MutableState<Pair<String, String>?>,
    private val openMade: (String) -> Unit,
    private val turnOn: (AgentSetupReview) -> Unit,
    private val appliedAgentState: MutableState<String?>,
    private val undoChangeState: MutableState<String?>,
) {
    /**
     * Draws the page top to bottom into the caller's column. Error, status and already-applied
     * notes come first. After them comes either a loading or retry state when no review is shown,
     * or the full review with its decision card, section cards and footer actions. Every branch
     * reads state values directly, so a write from any launch helper changes what is drawn on the
     * next recomposition.
     */
    @Composable
    operator fun invoke(
        it: ColumnScope,
    ) {
        // The problem note is drawn even when a review is shown, so a failed action leaves the
        // last review on screen under the error.
        problemState.value?.let { message ->
            AgentsNote(tone = AgentsNoteTone.BAD, icon = PlaceIcon.Companion.of(ChiefIcon.ALERT), text = message,)
        }
        statusMessageState.value?.let { message ->
            AgentsNote(tone = AgentsNoteTone.INFO, icon = PlaceIcon.Companion.of(ChiefIcon.CHECK), text = message,)
        }
        // The names are joined with commas, so ["Mail", "Calendar"] gives "Already applied: Mail,
        // Calendar.".
        if (appliedState.value.isNotEmpty()) {
            AgentsNote(
                tone = AgentsNoteTone.INFO,
                icon = PlaceIcon.Companion.of(ChiefIcon.CHECK),
                text = "Already applied: ${appliedState.value.joinToString(", ")}.",
            )
        }
        // With no review yet, a missing problem means a read is still running. A set problem means
        // the read failed, so a retry button replaces the loading text.
        if (shown == null) {
            if (problemState.value == null) {
                ChiefText(
                    "Reading the review…",
                    color = palette.textSecondary,
                    style = ChiefType.ui,
                )
            } else {
                // Retrying reruns the draft read with draftId. launchDraft does not clear the old
                // problem before reading, so the error note stays up until that read changes it.
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = {
                        launchDraft(
                            scope = scope,
                            draftId = draftId,
                            reviewState = reviewState,
                            problemState = problemState,
                            api = api,
                            busyState = busyState,
                            fullAccessConfirmedState = fullAccessConfirmedState,
                        )
                    },
                ) {
                    ChiefText("Try again")
                }
            }
        } else {
            val decision = shown.decision
            // A review with no decision gives an empty part list, so every section falls into
            // ordinary and none into primary.
            val decisionParts = decision?.parts.orEmpty()
            // Decision parts keep the decision's order and drop ids that match no section. For
            // example, parts [c, a, x] over sections a, b, c give primary [c, a] and ordinary [b].
            val primary = decisionParts.mapNotNull { part -> shown.sections.firstOrNull { it.id == part } }
            val ordinary = shown.sections.filter { it.id !in decisionParts }
            // If two presentation entries name the same part, associateBy keeps the last one.
            val presentation = shown.presented.associateBy(AgentSetupReview.Presented::part)
            // Without presentation hints the decision parts come first; with them only changed or
            // decision-bearing parts are shown up front.
            val visible = if (shown.presented.isEmpty()) {
                primary + ordinary
            } else {
                // The elvis default keeps a section with no presentation entry visible. With hints
                // "a changed" and "b unchanged, not decision-bearing", and no hint for c, visible
                // is [a, c] and b counts as unchanged.
                shown.sections.filter { presentation[it.id]?.let {
                    presented -> presented.state == "changed" || presented.decisionBearing
                } ?: true }
            }
            // Unchanged sections are matched by id against visible, so they keep the sections' own
            // order; the check scans visible once for each section.
            val unchanged = shown.sections.filterNot { section -> visible.any {
                visibleSection -> visibleSection.id == section.id }
            }
            // Opening the unchanged group appends it after the visible sections rather than mixing
            // it back into section order.
            val firstParts = visible + if (unchangedOpenState.value) unchanged else emptyList()
            // The pending note sits above the rest of the review, and the recheck button is
            // disabled while it shows.
            if (shown.pending) {
                ChiefText(
                    "Chief is preparing your review…",
                    color = palette.textSecondary,
                    style = ChiefType.ui,
                )
            }
            // A problem reported inside the review is drawn apart from problemState, so both notes
            // can show at once.
            shown.chiefProblem?.let { message ->
                AgentsNote(tone = AgentsNoteTone.BAD, icon = PlaceIcon.Companion.of(ChiefIcon.ALERT), text = message,)
            }
            // The heading depends on presentationKind: "create" describes a new agent, and any
            // other value a list of changes. It is drawn only when at least one decision part
            // matched a section.
            if (decision != null) {
                AgentsCard { AgentSetupReviewBodyCard(shown, decision, palette, reasonOpenState) }
                if (primary.isNotEmpty()) {
                    ChiefText(
                        if (shown.presentationKind == "create") {
                            "What it will be"
                        } else {
                            "Proposed changes"
                        },
                        color = palette.text,
                        style = ChiefType.uiStrong,
                    )
                }
            }
            // The hide button is drawn once, just above the first unchanged section, and only
            // while the group is open, so it marks where the appended unchanged parts begin.
            firstParts.forEach { section ->
                if (unchangedOpenState.value && unchanged.isNotEmpty() && section.id == unchanged.first().id) {
                    ChiefButton(
                        kind = ButtonKind.QUIET,
                        onClick = {
                            unchangedOpenState.value = false
                        },
                    ) {
                        ChiefText("Hide unchanged parts")
                    }
                }
                // Each section card gets the shared edit, capability and busy holders, so any
                // writes it makes reach the same state this page reads.
                AgentsCard { AgentSetupReviewBodySection(
                    presentation = presentation,
                    section = section,
                    palette = palette,
                    decision = decision,
                    shown = shown,
                    canEdit = canEdit,
                    scope = scope,
                    api = api,
                    browser = browser,
                    busyState = busyState,
                    reviewState = reviewState,
                    problemState = problemState,
                    fullAccessConfirmedState = fullAccessConfirmedState,
                    editTextState = editTextState,
                    editingState = editingState,
                    availableCapsState = availableCapsState,
                    selectedCapsState = selectedCapsState,
                    choosingCapsState = choosingCapsState,
                ) }
            }
            // The show button appears only while the group is closed and not empty, so the hide
            // and show buttons never appear together.
            if (unchanged.isNotEmpty() && !unchangedOpenState.value) {
                ChiefButton(
                    kind = ButtonKind.QUIET,
                    onClick = {
                        unchangedOpenState.value = true
                    },
                ) {
                    // The count is not made singular, so one part reads "1 unchanged parts".
                    ChiefText("${unchanged.size} unchanged parts")
                }
            }
            // The thread button appears only when the review names a conversation.
            shown.conversation?.let { conversation ->
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = {
                        openConversation(links = links, conversation = conversation)
                    },
                ) {
                    ChiefText("Edit in Chief thread")
                }
            }
            // Each need gets its own info note, in list order.
            shown.needs.forEach { need ->
                AgentsNote(tone = AgentsNoteTone.INFO, icon = PlaceIcon.Companion.of(ChiefIcon.INFO), text = need,)
            }
            // The receipt pair holds a review id first and a storage key second. The button shows
            // only when the receipt's id equals the id of the review on screen.
            firstRunReceiptState.value?.takeIf { it.first == shown.id }?.let { receipt ->
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = {
                        launchBrowse(
                            scope = scope,
                            shown = shown,
                            receiptStorageKey = receipt.second,
                            browser = browser,
                            api = api,
                        )
                    },
                    enabled = !busyState.value,
                ) {
                    ChiefText("Review connection")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Once an agent id is known, the main action opens that agent instead of turning
                // the setup on.
                val agentId = appliedAgentState.value
                if (agentId != null) {
                    ChiefButton(
                        onClick = {
                            openMade(agentId)
                        },
                    ) {
                        ChiefText("Open agent")
                    }
                } else if (statusMessageState.value == null) {
                    // Turning on needs a ready review and no running action. When a full-access
                    // warning exists it also needs the reader's confirmation; with no warning the
                    // confirmation flag is ignored.
                    ChiefButton(
                        onClick = {
                            turnOn(shown)
                        },
                        enabled = shown.ready &&
                            !busyState.value &&
                            (shown.fullAccessWarning == null || fullAccessConfirmedState.value),
                    ) {
                        // The first matching branch wins. A "create" review always reads "Public
                        // to team", even when not ready, and a ready review with applyTitle "Mail"
                        // reads "Turn on — Mail".
                        ChiefText(
                            when {
                                shown.presentationKind == "create" -> "Public to team"
                                shown.ready -> shown.applyTitle?.let { "Turn on — $it" } ?: "Turn on"
                                else -> "Waiting for setup"
                            },
                        )
                    }
                }
                // Saving a private draft goes through launchApply. It stays available whichever
                // main button shows and is disabled only while busy.
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = {
                        launchApply(
                            scope = scope,
                            shown = shown,
                            reviewState = reviewState,
                            problemState = problemState,
                            api = api,
                            busyState = busyState,
                            fullAccessConfirmedState = fullAccessConfirmedState,
                        )
                    },
                    enabled = !busyState.value,
                ) {
                    ChiefText("Save as private draft")
                }
            }
            // The undo button and its note appear only while a change id is held. A successful
            // undo clears that id, which removes both.
            undoChangeState.value?.let { changeId ->
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = {
                        launchUndo(
                            scope = scope,
                            changeId = changeId,
                            busyState = busyState,
                            api = api,
                            problemState = problemState,
                            statusMessageState = statusMessageState,
                            appliedState = appliedState,
                            undoChangeState = undoChangeState,
                            firstRunReceiptState = firstRunReceiptState,
                            appliedAgentState = appliedAgentState,
                        )
                    },
                    enabled = !busyState.value,
                ) {
                    ChiefText("Undo agent setup")
                }
                ChiefText(
                    "Connected accounts stay connected.",
                    color = palette.textSecondary,
                    style = ChiefType.small,
                )
            }
            // Only editors can ask for a fresh check of the same session id.
            if (canEdit) {
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = {
                        launchRecheck(
                            scope = scope,
                            shown = shown,
                            busyState = busyState,
                            reviewState = reviewState,
                            problemState = problemState,
                            api = api,
                            fullAccessConfirmedState = fullAccessConfirmedState,
                        )
                    },
                    enabled = !busyState.value && !shown.pending,
                ) {
                    ChiefText("Check again")
                }
            }
            // The guided-setup button is always present for a shown review and enabled whenever no
            // action is running.
            ChiefButton(
                kind = ButtonKind.SECONDARY,
                onClick = {
                    launchBrowser(
                        scope = scope,
                        browser = browser,
                        api = api,
                        shown = shown,
                    )
                },
                enabled = !busyState.value,
            ) {
                ChiefText("Open guided setup in browser")
            }
        }
    }

    /**
     * Reloads the draft by its id with no current review. A failure that is not a cancellation
     * becomes the draft-unavailable note. This helper does not set busyState itself; it only
     * passes it on to renderReview.
     */
    private fun launchDraft(
        scope: CoroutineScope,
        draftId: String,
        reviewState: MutableState<AgentSetupReview?>,
        problemState: MutableState<String?>,
        api: ChiefApi,
        busyState: MutableState<Boolean>,
        fullAccessConfirmedState: MutableState<Boolean>,
    )  {
        scope.launch {
            runCatching {
                renderReview(
                    current = null,
                    sessionId = draftId,
                    reviewState = reviewState,
                    problemState = problemState,
                    api = api,
                    busyState = busyState,
                    fullAccessConfirmedState = fullAccessConfirmedState,
                )
            }
                .onFailure { error ->
                    if (error.isCancellation) return@launch
                    problemState.value = friendlyError(error, "That setup draft is not available.")
                }
        }
    }

    /**
     * Hands the conversation id to the links object and changes no state here.
     */
    private fun openConversation(links: AgentsLinks, conversation: String)  {
        links.openConversation(conversation)
    }

    /**
     * Passes the receipt's storage key and the shown review's id to openFirstRunProvider. Nothing
     * here catches its failures or sets the busy flag.
     */
    private fun launchBrowse(
        scope: CoroutineScope,
        shown: AgentSetupReview,
        receiptStorageKey: String,
        browser: SetupBrowser,
        api: ChiefApi,
    )  {
        scope.launch {
            openFirstRunProvider(
                storageKey = receiptStorageKey,
                targetId = shown.id,
                browser = browser,
                api = api,
            )
        }
    }

    /**
     * Saves the setup through the API. When the result carries a create receipt, the shown review
     * is replaced by the one built from that receipt.
     */
    private fun launchApply(
        scope: CoroutineScope,
        shown: AgentSetupReview,
        reviewState: MutableState<AgentSetupReview?>,
        problemState: MutableState<String?>,
        api: ChiefApi,
        busyState: MutableState<Boolean>,
        fullAccessConfirmedState: MutableState<Boolean>,
    )  {
        scope.launch {
            // Busy is set and the old problem cleared before the call, so buttons are disabled and
            // a stale error disappears while the request runs.
            busyState.value = true
            problemState.value = null
            runCatching {
                // applyOptions builds both the request and its metadata from the shown review, and
                // both go to applyAgentSetup as they are.
                val options = applyOptions(shown)
                val result = api.applyAgentSetup(
                    request = options.request,
                    meta = options.meta,
                )
                // Without a create receipt the review state is left as it was.
                result.createReceipt?.let { receipt ->
                    reviewState.value = receipt.toCreationReview(api = api)
                }
            }
                .onFailure { error ->
                    if (error.isCancellation) return@launch
                    // A cancelled coroutine returns before this note is set; any other failure
                    // shows it.
                    problemState.value = friendlyError(error, "Could not save the setup. Nothing was turned on.")
                }
                .also {
                    // This runs after a success or after a failure that is not a cancellation,
                    // because the cancellation branch has already left the coroutine.
                    busyState.value = false
                }
        }
    }

    /**
     * Undoes one applied change by its id. On success it sets a status note and clears the applied
     * list, the first-run receipt, the applied agent and the change id. On the next draw this
     * removes the open-agent, review-connection and undo controls, and the new status note keeps
     * the turn-on button hidden.
     */
    private fun launchUndo(
        scope: CoroutineScope,
        changeId: String,
        busyState: MutableState<Boolean>,
        api: ChiefApi,
        problemState: MutableState<String?>,
        statusMessageState: MutableState<String?>,
        appliedState: MutableState<List<String>>,
        undoChangeState: MutableState<String?>,
        firstRunReceiptState: MutableState<Pair<String, String>?>,
        appliedAgentState: MutableState<String?>,
    )  {
        scope.launch {
            busyState.value = true
            problemState.value = null
            // No part of undoAgentSetup's result is read; only success or failure matters.
            runCatching { api.undoAgentSetup(changeId = changeId) }
                .onSuccess {
                    statusMessageState.value = "Agent setup undone. Connected accounts stayed connected."
                    appliedState.value = emptyList()
                    firstRunReceiptState.value = null
                    appliedAgentState.value = null
                    undoChangeState.value = null
                }
                .onFailure { error ->
                    if (error.isCancellation) return@launch
                    problemState.value = friendlyError(error, "Could not undo this agent setup.")
                }
                .also {
                    busyState.value = false
                }
        }
    }

    /**
     * Rebuilds the review for the shown session, passing the shown review as current. It handles
     * busy and problem state the same way launchApply does.
     */
    private fun launchRecheck(
        scope: CoroutineScope,
        shown: AgentSetupReview,
        busyState: MutableState<Boolean>,
        reviewState: MutableState<AgentSetupReview?>,
        problemState: MutableState<String?>,
        api: ChiefApi,
        fullAccessConfirmedState: MutableState<Boolean>,
    )  {
        scope.launch {
            busyState.value = true
            problemState.value = null
            runCatching {
                // renderReview also receives busyState, so the flag may change inside that call
                // before it is cleared below.
                renderReview(
                    current = shown,
                    sessionId = shown.id,
                    reviewState = reviewState,
                    problemState = problemState,
                    api = api,
                    busyState = busyState,
                    fullAccessConfirmedState = fullAccessConfirmedState,
                )
            }
                .onFailure { error ->
                    if (error.isCancellation) return@launch
                    problemState.value = friendlyError(error, "Could not check this setup again.")
                }
                .also {
                    busyState.value = false
                }
        }
    }

    /**
     * Asks the API for a browser target for this session and opens it. Failures other than
     * cancellation set the class's own problem holder.
     */
    private fun launchBrowser(
        scope: CoroutineScope,
        browser: SetupBrowser,
        api: ChiefApi,
        shown: AgentSetupReview,
    )  {
        scope.launch {
            runCatching {
                val target = api.openAgentSetupInBrowser(sessionId = shown.id)
                target.route?.takeIf(String::isNotBlank)?.let(browser::open) ?: browser.open(
                    todoRoute(prompt = buildTodoPrompt(target.todo)),
                )
            }
                .onFailure { error ->
                    if (error.isCancellation) return@launch
                    problemState.value = friendlyError(error, "Could not open guided setup.")
                }
        }
    }
}
