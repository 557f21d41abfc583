/*
 * Builds the Compose panes of an agent's profile page: adding it to spaces, giving it caps,
 * setting its authority rung, choosing what memory it reads, listing its memory files and what it
 * took on, and where it runs with what computer access. Each pane reads the shared AgentPageModel
 * (its detail, busy keys and notice) and starts saves on a remembered coroutine scope through
 * suspend helpers named after the pane. Reads are LaunchedEffects keyed on the agent plus a retry
 * counter, so bumping the counter reloads. The busy keys "spaces", "setup" and "reading" disable
 * buttons while a save of that kind runs. Computer-access saves go through
 * computerAccessPaneSubmit, which logs timing notes and bumps the review counter after a conflict.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.spaces.AddToSpaceSheet
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.spaces.EditAgentSheet
import ai.selrira.chief.shell.LocalAddCap
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.semantics.selected
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.client.places.CapOperationWords
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.chiefCard
import androidx.compose.material3.SwitchDefaults
import ai.selrira.chief.client.places.AgentAccessReview
import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.ManagedCapChoice
import ai.selrira.chief.client.places.ManagedSetupChange
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.client.places.AgentReading
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentReadingChoice
import ai.selrira.chief.client.places.AgentReadingChoices
import ai.selrira.chief.client.places.reading
import ai.selrira.chief.contract.post
import ai.selrira.chief.client.ChiefError
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDatePickerState
import java.time.Instant
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.memoryHeads
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import ai.selrira.chief.client.places.ComputerAccessChange
import ai.selrira.chief.client.places.AgentAccessWrite
import android.os.SystemClock
import java.util.UUID

/** A one-line quiet text row; [words] must not be empty. */
@Composable internal fun QuietRow(words: String, open: () -> Unit) {
    // An empty string fails this contract check before any layout is built, so callers must pass
    // real words.
    pre(words.isNotEmpty()) { "QuietRow needs words" }
    // The minimum height keeps a one-line row at least the touch-target size, and the Button role
    // lets accessibility services announce the whole row as a button.
    Box(Modifier.fillMaxWidth().heightIn(min = Size.target)
        .clickable(role = Role.Button, onClick = open)
        .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart) {
        // A single line means longer words are cut off instead of making the row taller.
        ChiefText(words, ChiefType.small, Chief.colors.textSecondary, maxLines = 1)
    }
}
/** The agent sheet's Add to a space slot body — the shared add-to-space
 *  sheet scoped to this space. */
@Composable
internal fun AddToPane(row: AgentRow, spaceId: String, done: () -> Unit) {
    // When no spaces model is in the composition, the pane draws nothing and never calls done.
    val model = LocalSpacesModel.current ?: return
    // The agent id is lowercased before it goes to the shared sheet. inPlace shows the sheet
    // inside this pane, and closing it calls done.
    AddToSpaceSheet(model, spaceId, row.agent.id.lowercase(), row.agent.name,
        inPlace = true, close = done)
}
/** The agent page's Add-to-a-space surface: a pane of this person's spaces
 *  the agent isn't in yet; picking one adds the agent there and opens it. */
@Composable
internal fun AddToSpacePane(
    row: AgentRow,
    page: AgentPageModel,
    api: ChiefApi,
    open: (AgentSpace) -> Unit,
) {
    // The scope belongs to this composition, so an add still running is cancelled when the pane
    // leaves.
    val scope = rememberCoroutineScope()
    val agent = row.agent
    // Spaces that are not loaded yet count as an empty list. notHere is then empty too, and the
    // quiet row below shows.
    val spaces = page.spaces ?: emptyList()
    // Spaces whose here flag is set already hold the agent, so only the others are offered.
    val notHere = spaces.filter { !it.here }
    // The model is nullable here. With no model the add call is skipped, but the launched
    // coroutine still opens the space.
    val model = LocalSpacesModel.current
    // True while no spaces request is in flight.
    val idle = "spaces" !in page.busy
    // The list gets a single Unit item, so the content lambda runs once and lays out every row
    // inside one list block.
    ManageList(listOf(Unit)) {
        notHere.forEach { s ->
            ManageRow(
                title = s.name,
                trailing = { ChiefText(if (idle) "›" else "adding…", ChiefType.small, Chief.colors.textSecondary) },
                onClick = {
                    if (idle) {
                        // The tap does something only while idle. Idle is read at composition, so
                        // it reflects page.busy as of the last recomposition.
                        scope.launch {
                            // The add and the open run one after the other in the same coroutine,
                            // so the space opens only after addAgent returns.
                            model?.addAgent(s.spaceId, agent.id.lowercase())
                            open(s)
                        }
                    }
                },
            )
        }
        // This also covers spaces that have not loaded yet, since null became an empty list.
        if (notHere.isEmpty()) {
            // The row's tap action is empty, so the row is only a message.
            QuietRow("Already in every space you named.") {}
        }
    }
}

// Lists the caps the agent could use but doesn't hold yet, lets the user
// pick which ones it gets, and saves them.
@Composable
fun GiveAccessPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    // Colours are read once per composition and used by the status texts below.
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The composition local provides the action behind the "Add a cap" button at the bottom.
    val addCap = LocalAddCap.current
    // With no detail loaded the held list is empty, so no candidate is excluded.
    val storeCaps = page.detail?.capCards.orEmpty()
    // These states are remembered per agent.id. Switching agent resets to loading, no failure,
    // nothing picked and no retries.
    var candidates by remember(agent.id) { mutableStateOf<List<CandidateCap>?>(null) }
    var failed by remember(agent.id) { mutableStateOf(false) }
    var picked by remember(agent.id) { mutableStateOf<Set<String>>(emptySet()) }
    // tries is a key of the effect below, so each "Look again" bump starts a fresh read.
    var tries by remember(agent.id) { mutableStateOf(0) }
    // A change of agent.id or tries cancels the running read and launches another.
    LaunchedEffect(agent.id, tries) {
        // Clearing the flag first means a retry after a failure shows the loading text, because
        // candidates is still null.
        failed = false
        // The context is captured before the read so the catch blocks can tell whether this effect
        // is still alive when something escapes.
        val context = currentCoroutineContext()
        val read = try {
            // A returned value is either PlaceRead.Got or PlaceRead.Failed. A throwable that
            // escapes placeAttempt goes to the catch below.
            placeAttempt { giveAccessCandidateCaps(api, page) }
        } catch (e: Throwable) {
            // a read that breaks off still shows as failed while the pane is alive
            try {
                // Only throwables that Boundary.fails accepts flip the pane to failed. Any other
                // throwable is rethrown without touching state.
                if (Boundary.fails(e)) {
                    try {
                        // Failed is set only while the effect is active. A throwable from setting
                        // it is swallowed when Boundary.contains it and rethrown otherwise.
                        if (context.isActive) failed = true
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // The original throwable always goes on. If it is a CancellationException, the
                // catch just below handles it first.
                throw e
            } catch (cancel: CancellationException) {
                // A cancellation raised while the effect is still active (not one caused by the
                // effect being cancelled) also marks the read failed.
                if (context.isActive) {
                    try {
                        failed = true
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // Cancellation is always rethrown so the coroutine ends as cancelled.
                throw cancel
            }
        }
        // A returned Failed sets the same flag as a thrown failure, so both paths show the "Look
        // again" note.
        when (read) {
            // a failed read shows the words and a way to try again, never a
            // quiet empty, so "nothing to give" can only mean the truth
            is PlaceRead.Got -> candidates = read.got
            is PlaceRead.Failed -> failed = true
        }
    }
    // caps the agent already holds are left out of the choice
    val storeIds = storeCaps.map { it.capId }.toSet()
    // Candidates the agent already holds are dropped. For example, candidates A, B and C with B
    // already held leave A and C.
    val startNew = candidates
        .orEmpty()
        .filterNot { it.capId in storeIds }
    // "setup" in page.busy marks a setup save in progress. It disables the button and stops a
    // second give.
    val busy = page.busy.contains("setup")
    // Only picked ids still among the offered candidates are sent. A picked id that later became
    // held is silently dropped.
    val onGive = {
        val chosen = startNew.filter { it.capId in picked }
        if (chosen.isNotEmpty() && !busy) {
            scope.launch {
                // The held cap cards are passed along with the chosen candidates.
                giveAccessSetup(chosen, page, api, agent, model, openPage, done, storeCaps)
            }
        }
    }
    when {
        // The branch order matters: a failure wins over loading and over the list, so a failed
        // retry hides candidates that were shown earlier.
        failed -> AgentsNote(
            AgentsNoteTone.WARN,
            PlaceIcon.of(ChiefIcon.ALERT),
            "Chief couldn't read what it could use.",
            actionTitle = "Look again",
            action = { tries += 1 },
        )
        // Null means the first read has not finished yet.
        candidates == null -> ChiefText(
            "Reading what it could use…",
            ChiefType.small,
            colors.textSecondary,
        )
        // Empty after filtering means every candidate is already held, or none was offered.
        startNew.isEmpty() -> ChiefText(
            "Nothing more to give it here. Make a cap, then come back to give it.",
            ChiefType.small,
            colors.textSecondary,
        )
        else -> {
            // One card per offered candidate. Its switch adds or removes that capId in picked.
            for (cap in startNew) {
                CapChoiceCard(
                    cap.title,
                    cap.from,
                    cap.operations,
                    picked.contains(cap.capId),
                    { on -> picked = if (on) picked + cap.capId else picked - cap.capId },
                )
            }
            // The button needs at least one pick and no setup save running, the same rule onGive
            // checks again.
            ChiefButton(
                onClick = onGive,
                kind = ButtonKind.PRIMARY,
                fullWidth = true,
                enabled = picked.isNotEmpty() && !busy,
            ) {
                // While a setup save runs, the label changes to "Saving…".
                ButtonText(if (busy) "Saving…" else "Give it these")
            }
        }
    }
    // only a failed save speaks here
    page.notice?.takeIf { !it.ok }?.let { failure ->
        AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), failure.words)
    }
    // making a new cap stays one tap away from the picker
    ChiefButton(
        onClick = { addCap() },
        kind = ButtonKind.QUIET,
        compact = true,
    ) {
        // This button sits below every state, including the failure and loading states.
        ButtonText("Add a cap")
    }
}

/**
 * Shows the shared edit-agent sheet for this agent in the given space, drawn in place and closed
 * through done. It draws nothing when no spaces model is provided.
 */
@Composable
fun InSpacePane(
    row: AgentRow,
    spaceId: String,
    done: () -> Unit,
) {
    // A missing spaces model returns before the sheet, the same as AddToPane.
    val model = LocalSpacesModel.current ?: return
    // The ref is the lowercased agent id, matching the form AddToPane passes.
    EditAgentSheet(
        spaces = model,
        space = spaceId,
        ref = row.agent.id.lowercase(),
        name = row.agent.name,
        inPlace = true,
        close = done,
    )
}

/**
 * Lists the authority rungs and highlights the one in force. Lowering takes effect on tap. Raising
 * waits for a confirm button. A trailing line summarises what the agent took on, with a link to
 * undo it.
 */
@Composable
fun AuthorityPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    open: (AgentPane) -> Unit,
) {
    // Without managed detail the pane draws nothing.
    val managed = page.detail?.managed ?: return
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // A picked rung; it takes the place of the stored ceiling.
    val pick = remember(agent.id) { mutableStateOf<String?>(null) }
    // A rung waiting for the explicit confirm below the list.
    val reviewing = remember(agent.id) { mutableStateOf<String?>(null) }

    // The local pick overrides the stored ceiling, so a lowering shows as selected at once instead
    // of waiting for the detail to reload.
    val granted = pick.value ?: managed.capCeiling
    // Position of a rung in AgentCardWords.RUNGS.
    val rungOf = remember { { cap: String? -> AgentCardWords.RUNGS.indexOfFirst { it.first == cap } } }
    // A running setup save disables every rung and the confirm button.
    val setupBusy = page.busy.contains("setup")

    // An intro line naming the agent comes before the rungs.
    ChiefText(AgentCardWords.authority(agent.name), ChiefType.small, colors.textSecondary)

    // Each rung is a triple of id, title and bullet. List order defines power, because the tap
    // handler compares positions.
    AgentCardWords.RUNGS.forEach { rung ->
        val (id, title, bullet) = rung
        // A rung is selected when it is the pick or the stored ceiling.
        val selected = id == granted
        val reviewingThis = id == reviewing.value
        // The rung under review gets the same highlight as the selected one.
        val active = selected || reviewingThis
        // The highlight changes both the background and the border colour of the row.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(
                    if (active) colors.accentSoft else colors.surface,
                    RoundedCornerShape(Tokens.Radius.md),
                )
                .border(
                    Tokens.Border.hairline,
                    if (active) colors.accentLine else colors.line,
                    RoundedCornerShape(Tokens.Radius.md),
                )
                .clickable(enabled = !setupBusy && !selected, role = Role.RadioButton) {
                    // A later position means more power. For example, with the ceiling at position
                    // 1, tapping position 2 goes to review and tapping position 0 applies at once.
                    if (rungOf(id) > rungOf(granted)) {
                        // Tapping a higher rung only marks it for review. Nothing is saved until
                        // the confirm is pressed.
                        reviewing.value = id // more powerful: confirm first
                    } else {
                        // lowering applies at once
                        reviewing.value = null
                        // The pick is set before the save starts, so the check mark moves at once.
                        pick.value = id
                        // The pick state itself is handed to the save along with the rung's title
                        // and id.
                        scope.launch { authorityPaneSetup(page, api, agent, model, title, id, pick) }
                    }
                }
                .semantics {
                    // The selected flag is exposed to accessibility, pairing with the RadioButton
                    // role.
                    this.selected = selected
                }
                .padding(Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight gives the text column the remaining width, pushing the check mark to the
            // far end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ChiefText(title, ChiefType.uiStrong, colors.text)
                ChiefText(bullet, ChiefType.small, colors.textSecondary)
            }
            // Only the selected rung shows a check mark.
            if (selected) {
                ChiefText("✓", ChiefType.uiStrong, colors.accentText)
            }
        }
    }

    // One confirm for the rung under review.
    reviewing.value?.let { rung ->
        val (_, title, bullet) = AgentCardWords.RUNGS[rungOf(rung)]
        // The reviewed rung's bullet repeats in the warning colour, above the confirm.
        ChiefText(bullet, ChiefType.small, colors.warning)
        // The review state only ever holds an id taken from RUNGS, so the lookup above finds it.
        ChiefButton(
            onClick = {
                scope.launch {
                    // The review state is passed to the raise. It is cleared after the raise
                    // returns, whatever the outcome.
                    authorityPaneRaise(page, api, agent, model, title, rung, reviewing)
                    // Clearing the review removes the confirm block from the screen.
                    reviewing.value = null
                }
            },
            kind = ButtonKind.PRIMARY,
            fullWidth = true,
            enabled = !setupBusy,
        ) { ButtonText(AgentCardWords.allow(title)) }
    }

    // One line on what the agent took on, then a link to review and undo it.
    managed.takenOn?.let { trail ->
        ChiefText(
            AgentCardWords.takenOn(trail),
            ChiefType.small,
            colors.textSecondary,
            modifier = Modifier.padding(top = Tokens.Space.s2),
        )
        // The undo link shows when the trail reports a positive count or carries items. A trail
        // with neither shows only the summary line.
        if (trail.count > 0 || trail.items.isNotEmpty()) {
            // The link switches this page to the TakenOn pane.
            AgentsLink(
                words = "Review & undo ›",
                open = { open(AgentPane.TakenOn) },
            )
        }
    }
}

/**
 * A Cap card with a grant switch: the Cap's title, an optional subtitle, and
 * the list of operations the Cap authorizes.
 */
@Composable
fun CapChoiceCard(
    title: String,
    subtitle: String?,
    operations: List<CapOperationWords>,
    checked: Boolean,
    choose: (Boolean) -> Unit,
) {
    // A blank title fails the contract check before anything is drawn.
    pre(title.isNotEmpty()) { "a Cap needs a name" }
    val colors = Chief.colors
    val space = Tokens.Space
    // One card holds a header row with the switch, and the operations list below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(
                colors = colors,
            )
            .padding(space.s3),
        verticalArrangement = Arrangement.spacedBy(space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row lays out the cap glyph, the title column and the switch.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(space.s3)) {
            Glyph(ChiefIcon.CAP, size = 32.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title uses the regular ui style; the subtitle below it is smaller.
                ChiefText(title, ChiefType.ui, colors.text)
                // A null subtitle adds no line, so the card shrinks to the title alone.
                if (subtitle != null) ChiefText(subtitle, ChiefType.small, colors.textSecondary)
            }
            // The switch reports the new state straight to choose. The card keeps no state of its
            // own, so checked must be updated by the caller.
            Switch(
                checked = checked,
                onCheckedChange = choose,
                colors = SwitchDefaults.colors(checkedThumbColor = colors.onAccent, checkedTrackColor = colors.accent),
            )
        }
        // The operations list sits under the header row, spanning the card's full width.
        CapOperationsList(operations)
    }
}

/**
 * The change action of the caps pane: saves a setup change in the background.
 * [words] is the line shown once it is saved, [fill] writes the change itself.
 */
internal fun spacesCapsChange(
    scope: CoroutineScope, pageModel: AgentPageModel, api: ChiefApi,
    summary: AgentSummary, model: AgentsModel, onNote: (String) -> Unit,
    words: String, fill: (ManagedSetupChange) -> Unit,
) {
    // The caller gets control back at once; the save runs in the caller's scope.
    scope.launch {
        // The notice words and the fill function are handed on, and the note callback comes last.
        spacesCapsChangeSetup(pageModel, api, summary, model, words, fill, onNote)
    }
}

/** The words of the choice a computer in the review has for [harness], if any. */
internal fun computerChoiceWords(review: AgentAccessReview?, id: String, harness: String): String? =
    review?.computers?.firstOrNull { it.id == id }?.choices?.get(harness)?.words

/** Closes the remove confirmation without changing anything. */
internal fun cancelRemove(removing: MutableState<AgentCapCard?>) {
    // Only the dialog state is cleared; the setup stays as it was.
    removing.value = null
}

/** Removes [card] by saving the setup with every other cap, each keeping its enablement. */
internal fun removeCap(
    change: (String, (ManagedSetupChange) -> Unit) -> Unit,
    card: AgentCapCard,
    caps: List<AgentCapCard>,
) {
    // The setup is rewritten without the removed cap. For example, caps A (enabled), B (disabled)
    // and C (enabled), removing A, save B as false and C as true, because isDisabled is inverted.
    change("Removed ${card.label}.") { setup ->
        setup.caps = caps
            .filter { it.capId != card.capId }
            .map { ManagedCapChoice(it.capId, !it.isDisabled) }
    }
}

/** Gives the selected candidates, unless nothing is selected or a give is already running. */
internal fun giveAccess(
    candidates: List<CandidateCap>, busy: Boolean, scope: CoroutineScope,
    selected: MutableState<Set<String>>, pageModel: AgentPageModel, api: ChiefApi,
    summary: AgentSummary, model: AgentsModel, onNote: (String) -> Unit,
    onGiven: () -> Unit, caps: List<AgentCapCard>,
) {
    // Only candidates whose capId is in the selection are sent.
    val chosen = candidates.filter { it.capId in selected.value }
    // An empty selection or a running save makes this a no-op.
    if (chosen.isNotEmpty() && !busy) {
        scope.launch {
            // onNote and onGiven fill the two callback slots of giveAccessSetup.
            giveAccessSetup(chosen, pageModel, api, summary, model, onNote, onGiven, caps)
        }
    }
}

/** Position of the rung named [value], or -1 when there is none. */
internal fun rungIndex(value: String): Int =
    AgentCardWords.RUNGS.indexOfFirst { it.first == value }

/** Asks for the candidates to be read again. */
internal fun retryGive(retries: MutableState<Int>) {
    // The value is bumped by one. A read keyed on this state reruns when it changes.
    retries.value = retries.value + 1
}

/** Adds or drops [cap] from the selection. */
internal fun toggleCandidate(cap: CandidateCap, selected: MutableState<Set<String>>, on: Boolean) {
    // Adding an id already there, or dropping one that is absent, leaves the set as it was.
    selected.value = if (on) selected.value + cap.capId else selected.value - cap.capId
}

/**
 * Calls action once, synchronously, and returns nothing.
 */
internal fun runAction(action: () -> Unit) {
    action()
}

/**
 * Returns a fixed descriptive phrase for the cap choice card.
 */
internal fun capChoiceCardDescription(): String = "a cap, by its title"

/** One line per operation, then whether the cap can change things or only reads. */
@Composable
fun CapOperationsList(operations: List<CapOperationWords>) {
    // The list shows one bullet line per operation, then a closing summary.
    val colors = Chief.colors
    // An empty list means the operations could not be read. It is not read as "does nothing", so
    // the read/write summary is skipped.
    if (operations.isEmpty()) {
        ChiefText(
            "What it may do couldn't be read. Open the cap to see it.",
            ChiefType.small,
            colors.textMuted,
        )
        return
    }
    for (words in operations) {
        // Each bullet prefers the operation's does text and falls back to its name.
        ChiefText("\u00b7 ${words.does ?: words.name}", ChiefType.small, colors.text)
    }
    // One writing operation is enough to show the "can change things" line in the warning colour.
    val writes = operations.any { it.writes }
    ChiefText(
        if (writes) "It can change things, within what this cap allows." else "It only reads.",
        ChiefType.small,
        if (writes) colors.warning else colors.textMuted,
    )
}

/**
 * Returns a fixed descriptive phrase for the quiet row.
 */
internal fun quietRowDescription(): String = "a row says where it goes"

/**
 * Shows the agent's reading mode as a three-way control: none and all save directly, while "some"
 * opens the choose-reading pane. It then lists the agent's learned memory and links to the raw
 * memory files.
 */
@Composable
fun MemoryReadingPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    learned: LearnedHolder,
    open: (AgentPane) -> Unit,
    openPage: (String) -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // A null reading skips the reading section. The learned-memory header and rows below still
    // show.
    val reading = page.detail?.reading
    // The count for the "some" label. It stays null until a choices read succeeds in SOME mode,
    // and the label is built from it either way.
    var selected by remember(agent.id) { mutableStateOf<Int?>(null) }
    // What "read only some" covers: the chosen rows plus the folder rows the reading
    // names that the host's list does not carry.
    LaunchedEffect(agent.id, reading?.mode) {
        // Only SOME mode has a count. In other modes the previous count is kept.
        if (reading?.mode != AgentReading.Mode.SOME) return@LaunchedEffect
        // A failed or non-Got read returns quietly, so the label keeps its previous count.
        val choices = (placeAttempt { memoryReadingChoices(api, agent) } as? PlaceRead.Got)?.got as AgentReadingChoices?
            ?: return@LaunchedEffect
        // Folder rows the host carries are already among choices, so only folders named outside
        // the host list add to the count. For example, two chosen rows plus one such folder give
        // three.
        selected = choices.choices.count { it.chosen } +
                folderChoices(choices).count { f -> choices.choices.none { it.id == f.id } }
    }
    // The read callback sends the wanted mode together with the words to show once it is saved.
    val read: (String, AgentReadingChange) -> Unit = { words, wanted ->
        scope.launch { memoryReadingSet(page, api, agent, model, words, wanted, openPage) }
    }
    reading?.let { r ->
        ChiefText(AgentCardWords.canRead(agent.name), ChiefType.compact, c.text)
        // Without an offer there is no mode control and no "never reads" line, only the words and
        // the reason.
        if (r.offered) {
            // The middle option's label carries the current "some" count.
            val trio = listOf<Pair<String, AgentReading.Mode>>(
                "Nothing" to AgentReading.Mode.NONE,
                AgentCardWords.selected(selected) to AgentReading.Mode.SOME,
                "All memory" to AgentReading.Mode.ALL,
            )
            // The control is disabled while a "reading" save is busy.
            AgentsSegmented(trio, r.mode, "reading" !in page.busy) { mode ->
                when (mode) {
                    // NONE and ALL save straight away, with a sentence naming the agent's handle.
                    AgentReading.Mode.NONE -> read(
                        agent.handle + " reads nothing of your memory now: only its own.",
                        AgentReadingChange(agent.reference, AgentReading.Mode.NONE),
                    )
                    AgentReading.Mode.ALL -> read(
                        agent.handle + " reads all of your memory now.",
                        AgentReadingChange(agent.reference, AgentReading.Mode.ALL),
                    )
                    // Choosing SOME saves nothing here; the choose-reading pane does the saving.
                    AgentReading.Mode.SOME -> open(AgentPane.ChooseReading)
                }
            }
            // Once "read only some" is the mode, the folder pick stays one press away.
            if (r.mode == AgentReading.Mode.SOME) AgentsLink("Change") { open(AgentPane.ChooseReading) }
        }
        // Each descriptive line from the reading is drawn in order.
        r.words.forEach { ChiefText(it, ChiefType.small, c.textSecondary) }
        // A reason, when the reading gives one, is drawn in the warning colour.
        r.reason?.let { ChiefText(it, ChiefType.small, c.warning) }
        // The "never reads" line appears only when the reading is offered and lists something
        // outside.
        if (r.offered && r.outside.isNotEmpty()) ChiefText(
            "It never reads: " + r.outside.joinToString(" · ") +
                    ". It reads only: nothing it does writes into your memory, and what it learns stays in its own memory.",
            ChiefType.small, c.textMuted,
        )
    }
    // The agent's learned memory, under a header naming the agent.
    ChiefText(LearnedWords.title(agent.name), ChiefType.compact, c.text, Modifier.padding(top = Tokens.Space.S2))
    // The learned rows get the holder, the model, the api and the agent.
    LearnedRows(learned, model, api, agent)
    // The raw files link switches this page to the MemoryFiles pane.
    AgentsLink("Advanced: Edit raw memory files ›") { open(AgentPane.MemoryFiles) }
}

/** The folder rows of the Read screen: the host's folder choices, then a chosen row for each
 *  folder the "some" reading names that the host's list does not carry. Each folder appears once. */
fun folderChoices(choices: AgentReadingChoices): List<AgentReadingChoice> {
    // The host's folder rows come first, in their own order.
    val held = choices.choices.filter { it.kind == AgentReadingChoice.Kind.FOLDER }
    // Folder names count only in SOME mode; names the host already holds as a key are skipped. For
    // example, held key "a" and named "a" and "b" add a chosen row for "b" only.
    val naming = (choices.reading?.takeIf { it.mode == AgentReading.Mode.SOME }?.folders ?: emptyList())
        .filterNot { key -> held.any { it.key == key } }
        .map { AgentReadingChoice.chosenFolder(it) }
    // Host rows keep their order, and the named rows follow them.
    val all = held + naming
    // The result must carry each id once. Two rows with the same id fail this contract check.
    post(all.map { it.id }.toSet().size == all.size) { "each folder once" }
    return all
}

/**
 * Lets the user pick what an agent may read: sources and accounts, folders of
 * notes, Spaces and an optional date range.
 */
@Composable
fun ChooseReadingPane(
  page: AgentPageModel,
  model: AgentsModel,
  api: ChiefApi,
  agent: AgentSummary,
  openPage: (String) -> Unit,
  done: () -> Unit,
) {
  val c = Chief.colors
  val scope = rememberCoroutineScope()
  // These states are remembered for the pane's lifetime without a key. The effect below fills them
  // once the read returns.
  var loaded by remember { mutableStateOf<AgentReadingChoices?>(null) }
  var failure by remember { mutableStateOf<String?>(null) }
  // Holds choice ids, plus "folder:"-prefixed names for folders of a stored SOME reading.
  var picked by remember { mutableStateOf(setOf<String>()) }
  // Whether the date range switch is on. The picked dates stay in since and until even when it is
  // off.
  var dated by remember { mutableStateOf(false) }
  var since by remember { mutableStateOf<Instant?>(null) }
  var until by remember { mutableStateOf<Instant?>(null) }
  // Names which date the dialog is editing, "since" or "until"; null means no dialog.
  var choosing by remember { mutableStateOf<String?>(null) }

  val reference = agent.reference
  // The read reruns if the agent reference changes.
  LaunchedEffect(reference) {
    // The context is captured first so the catch blocks can check whether the effect is still
    // alive.
    val context = currentCoroutineContext()
    val read = try {
      placeAttempt {
        chooseReadingGot(api, agent)
      }
    } catch (e: Throwable) {
      // A failure the boundary reports, or a cancellation while the effect is
      // still active, shows the generic message before it is rethrown.
      try {
        // The same escape handling as GiveAccessPane, but it shows the generic wentWrong message
        // instead of setting a flag.
        if (Boundary.fails(e)) {
          try {
            if (context.isActive) {
              failure = ChiefError.wentWrong().message
            }
          } catch (shown: Throwable) {
            if (!Boundary.contains(shown)) throw shown
          }
        }
        // The throwable always goes on after the message is set.
        throw e
      } catch (cancel: CancellationException) {
        if (context.isActive) {
          try {
            failure = ChiefError.wentWrong().message
          } catch (shown: Throwable) {
            if (!Boundary.contains(shown)) throw shown
          }
        }
        // Cancellation always propagates.
        throw cancel
      }
    }
    when (read) {
      is PlaceRead.Failed ->
        failure = if (read.error.code == ChiefError.Code.UNKNOWN_TOOL ||
          read.error.code == ChiefError.Code.INVALID_INPUT
        ) {
          "This Chief can't set up agents this way yet. Update Chief, then try again."
        } else {
          read.error.message
        }
      is PlaceRead.Got -> {
        // The loaded choices unlock the groups and the Done button.
        loaded = read.got
        // Seeds the picks from the stored reading. For example, chosen id s1 and a SOME reading
        // with folder "Work" give {s1, "folder:Work"}.
        picked = read.got.choices.filter { it.chosen }.map { it.id }.toSet() +
          (if (read.got.reading?.mode == AgentReading.Mode.SOME) {
            read.got.reading?.folders.orEmpty()
          } else {
            emptyList()
          }).map { "folder:$it" }
        since = read.got.reading?.since
        until = read.got.reading?.until
        // The date switch starts on when either bound is stored.
        dated = since != null || until != null
      }
    }
  }

  // Does nothing until the choices have loaded.
  val onDone = {
    if (loaded != null) {
      scope.launch {
        // A previous failure message is cleared before the new save.
        failure = null
        // Choice ids and folder names are sent apart by the "folder:" prefix, each choice under
        // its kind. Dates are sent only while the date switch is on, so turning it off clears the
        // range on save but keeps the picked dates on screen.
        val chosen = loaded?.choices.orEmpty().filter { it.id in picked }
        val from = if (dated) since else null
        val to = if (dated) until else null
        // Saving from this pane always sets the mode to SOME.
        val change = AgentReadingChange(agent.reference, AgentReading.Mode.SOME).apply {
          // Sources, accounts and spaces each send the keys of their picked rows. Folder-kind rows
          // are not among these three filters.
          sources = chosen.filter { it.kind == AgentReadingChoice.Kind.SOURCE }.map { it.key }
          accounts = chosen.filter { it.kind == AgentReadingChoice.Kind.ACCOUNT }.map { it.key }
          spaces = chosen.filter { it.kind == AgentReadingChoice.Kind.SPACE }.map { it.key }
          // Only picks carrying the "folder:" prefix are sent as folders, with the prefix removed.
          folders = picked.filter { it.startsWith("folder:") }.map { it.removePrefix("folder:") }
          since = from
          until = to
        }
        // The save gets the agent, the change, openPage and done.
        chooseReadingPaneSave(page, api, agent, model, change, openPage, done)
      }
    }
    Unit
  }

  // Any failure is drawn above the pane's text, whether it came from the read or from a save.
  failure?.let { message ->
    AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), message)
  }
  ChiefText(
    text = "Only the sources, accounts, folders, Spaces and dates you " +
      "pick. What arrives later in them is included; nothing else is.",
    style = ChiefType.small,
    color = c.textSecondary,
  )

  val choices = loaded
  // The reading indicator shows only while nothing failed, so a failed read leaves just the note.
  if (choices == null) {
    if (failure == null) {
      AgentsReading("Reading what it could read\u2026")
    }
  } else {
    // Sources and accounts share one group.
    val sources = choices.choices.filter {
      it.kind == AgentReadingChoice.Kind.SOURCE || it.kind == AgentReadingChoice.Kind.ACCOUNT
    }
    val folders = folderChoices(choices)
    val spaces = choices.choices.filter { it.kind == AgentReadingChoice.Kind.SPACE }
    AgentsGroupLabel("Accounts and sources")
    // counted tells apart an empty memory and one that could not be counted.
    if (sources.isEmpty()) {
      ChiefText(
        text = if (choices.counted) {
          "Nothing in your memory to choose from yet."
        } else {
          "Chief couldn't count what your memory holds just now; try again in a moment."
        },
        style = ChiefType.small,
        color = c.textSecondary,
      )
    }
    // The originals value, when present, is shown as the row's words through toString.
    sources.forEach { source ->
      AgentsSwitchRow(
        title = source.label,
        words = source.originals?.toString(),
        on = source.id in picked,
        change = { on -> picked = if (on) picked + source.id else picked - source.id },
      )
    }
    AgentsGroupLabel("Folders of your notes")
    ChiefText(
      text = "The notes in a folder, and in the folders inside it. A note " +
        "added there later is included; one moved out is not.",
      style = ChiefType.small,
      color = c.textSecondary,
    )
    // The same counted rule decides the empty text for folders.
    if (folders.isEmpty()) {
      ChiefText(
        text = if (choices.counted) {
          "No folders in your notes yet."
        } else {
          "Chief couldn't count what your memory holds just now; try again in a moment."
        },
        style = ChiefType.small,
        color = c.textSecondary,
      )
    }
    // Every folder row, held or named, toggles its own id in picked.
    folders.forEach { folder ->
      AgentsSwitchRow(
        title = folder.label,
        words = null,
        on = folder.id in picked,
        change = { on -> picked = if (on) picked + folder.id else picked - folder.id },
      )
    }
    // A note appears when the host has more folders than it returned.
    if (choices.moreFolders) {
      ChiefText(
        text = "More folders than this page holds: name another one to Chief, " +
          "or with chief agent reading --folder.",
        style = ChiefType.small,
        color = c.textMuted,
      )
    }
    AgentsGroupLabel("Spaces")
    // An empty Spaces group shows a fixed line instead of switches.
    if (spaces.isEmpty()) {
      ChiefText(
        text = "You're in no Spaces yet.",
        style = ChiefType.small,
        color = c.textSecondary,
      )
    }
    spaces.forEach { space ->
      AgentsSwitchRow(
        title = space.label,
        words = null,
        on = space.id in picked,
        change = { on -> picked = if (on) picked + space.id else picked - space.id },
      )
    }
    AgentsGroupLabel("Only from these dates")
    // The switch only toggles dated; the stored dates are kept either way.
    AgentsSwitchRow(
      title = "Only from these dates",
      words = null,
      on = dated,
      change = { check -> dated = check },
    )
    // The two date buttons appear only while the switch is on.
    if (dated) {
      AgentsFlowRow {
        // Local copies are taken for the two button labels.
        val range = since
        val before = until
        ChiefButton(
          onClick = { choosing = "since" },
          kind = ButtonKind.PRIMARY,
          compact = true,
        ) {
          // Instant.toString is ISO-8601 in UTC, so its first ten characters are the
          // year-month-day part.
          ChiefText(
            text = range?.toString()?.take(10) ?: "Choose",
            style = ChiefType.small,
            color = Chief.colors.textPrimary,
          )
        }
        ChiefText(text = "to", style = ChiefType.small, color = Chief.colors.textSecondary)
        ChiefButton(
          onClick = { choosing = "until" },
          kind = ButtonKind.PRIMARY,
          compact = true,
        ) {
          ChiefText(
            text = before?.toString()?.take(10) ?: "Choose",
            style = ChiefType.small,
            color = Chief.colors.textPrimary,
          )
        }
      }
    }
    // A missing reading gives an empty outside list.
    val outside = choices.reading?.outside.orEmpty()
    ChiefText(
      text = "It never reads: ${outside.joinToString(" \u00b7 ")}." +
        " It reads only: nothing it does writes into your memory, and what it" +
        " learns stays in its own memory.",
      style = ChiefType.small,
      color = c.textMuted,
    )
  }

  // Done needs loaded choices and no "reading" save in progress.
  ChiefButton(
    onClick = { onDone() },
    kind = ButtonKind.PRIMARY,
    fullWidth = true,
    enabled = loaded != null && "reading" !in page.busy,
  ) {
    ChiefText(text = "Done", style = ChiefType.small, color = Chief.colors.textPrimary)
  }

  // A non-null choosing value opens the dialog for that date.
  choosing?.let { choice ->
    val current = if (choice == "since") since else until
    // The picker starts at the date being edited, or with no selection when that date is unset.
    val state = rememberDatePickerState(
      initialSelectedDateMillis = current?.toEpochMilli(),
    )
    // Dismissing the dialog only closes it; the stored date stays as it was.
    DatePickerDialog(
      onDismissRequest = { choosing = null },
      confirmButton = {
        ChiefButton(
          onClick = {
            val picked = state.selectedDateMillis?.let(Instant::ofEpochMilli)
            if (choice == "since") since = picked else until = picked
            choosing = null
          },
          kind = ButtonKind.PRIMARY,
          compact = true,
        ) {
          // Set stores the picked day, or null when none is selected, in the date being edited.
          ChiefText(text = "Set", style = ChiefType.small, color = Chief.colors.textPrimary)
        }
      },
    ) { DatePicker(state) }
  }
}

// ---------------------------------------------------------------------------
// Memory files
// ---------------------------------------------------------------------------

@Composable
internal fun MemoryFilesPart(
  page: AgentPageModel,
  open: (AgentPane) -> Unit,
) {
  // Shows the agent's own memory line, then its memory files newest first, or an empty message
  // when there are none.
  val colors = Chief.colors
  // The own-memory line always comes first, even when there are no files.
  OwnMemoryLine()
  // Most recently updated first.
  val heads = page.detail?.memoryHeads.orEmpty()
    .sortedByDescending { it.updatedAt }
  // An empty or missing list shows the explanation instead of rows.
  if (heads.isEmpty()) {
    ChiefText(
      text = "Nothing yet. What it learns from its work, and your corrections, are kept here with the agent, whichever computer or cloud runs it.",
      style = ChiefType.small,
      color = colors.textSecondary,
    )
  } else {
    // The key function is remembered once, so the list sees the same lambda and keys rows by head
    // name.
    val key = remember { { head: AgentMemoryHead -> head.name } }
    // Each row opens that head's MemoryFile pane; its click lambda is remembered per open and
    // head.
    ManageList(heads, key) { head ->
      PageRow(
        ManagedWords.state(head.name),
        ProfileWords.memoryLine(head),
        action = { Glyph(ChiefIcon.CHEVRON_RIGHT) },
        onClick = remember(open, head) { { open(AgentPane.MemoryFile(head)) } },
      )
    }
    // The closing hint appears only when rows are listed.
    ChiefText(
      text = "Open one to read it and correct it. Your correction is a new version; the agent reads it at its next run, and earlier versions stay.",
      style = ChiefType.small,
      color = colors.textMuted,
    )
  }
}

/**
 * Lists what the agent took on with an undo button per entry, followed by the page notice. With
 * nothing left to undo, it shows a single empty line instead.
 */
@Composable
fun TakenOnPane(
  page: AgentPageModel,
  api: ChiefApi,
  agent: AgentSummary,
) {
  val scope = rememberCoroutineScope()
  val takenOn = page.detail?.managed?.takenOn
  // Changes whose undo is still in flight.
  val undoing = remember { mutableStateOf(emptySet<String>()) }
  // A missing trail gives an empty list.
  val items = takenOn?.items.orEmpty()
  // The early return also skips the notice at the bottom.
  if (items.isEmpty()) {
    ManageList(items = listOf(Unit)) { CardEmptyLine("Nothing it took on is left to undo.") }
    return
  }
  // Rows are keyed by each item's change id, the same ids the undoing set tracks.
  ManageList(items = items, itemKey = { it.change }) { item ->
    ManageRow(
      title = item.title,
      subtitle = item.at?.let(AgentsWords::time),
      trailing = TakenOnPaneButton(item, scope, api, page, agent, undoing),
      titleStyle = ChiefType.ui,
      titleLines = 1,
    )
  }
  // A successful notice shows in the OK tone with a check; any other shows in the BAD tone with an
  // alert.
  page.notice?.let { notice ->
    AgentsNote(
      tone = if (notice.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
      icon = PlaceIcon.of(if (notice.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
      text = notice.words,
    )
  }
}

/**
 * Shows where the agent runs as a list of rows. The second row, computer access, appears only when
 * the detail has managed data.
 */
@Composable
fun WhereRunsPane(
  row: AgentRow,
  page: AgentPageModel,
  model: AgentsModel,
  open: (AgentPane) -> Unit,
  openComputer: (String) -> Unit,
) {
  val agent = row.agent
  // A live run in the detail wins over the one on the row.
  val live = page.detail?.liveRun ?: row.live
  // runsOn gives a non-blank machine name or null.
  val machine = runsOn(row, page, model)
  // The agent's own device id comes first, then the live run's, then the managed machine's.
  val deviceId = agent.deviceId
    ?: live?.deviceId
    ?: page.detail?.managed?.machine?.deviceId

  // Each entry is a composable lambda, and the list just invokes it.
  ManageList(
    items = buildList<@Composable () -> Unit> {
      add {
        // With no machine name the subtitle falls back to the detail's runsWhere text, then to a
        // generic sentence. The tap does nothing without a device id.
        PageRow(
          title = machine ?: "A computer of yours",
          subtitle = machine?.let(AgentCardWords::engineOrder) ?: (page.detail?.runsWhere?.said
            ?: "Each run goes to a computer of yours that is online and takes its work."),
          value = if (deviceId != null) "Open its page ›" else null,
          leading = {},
          onClick = { if (deviceId != null) openComputer(deviceId) },
        )
      }
      // The access row exists only when the detail has managed data.
      page.detail?.managed?.let { managed ->
        val shown = page.currentComputerAccess ?: managed.access
        add {
          PageRow(
            title = "Computer access",
            subtitle = shown?.takeIf { it.full }
              ?.let { AgentCardWords.fullOn(it.computer) }
              ?: "Only its caps and spaces · cannot touch your files or shell",
            leading = {},
            action = {
              if (shown?.full == true) {
                // Tune is offered only when full access is on.
                TextButton(onClick = { open(AgentPane.ComputerAccess) }) { Text("Tune") }
              }
            },
          )
        }
      }
    },
  ) { entry -> entry() }
}

/**
 * Resolves a display name for the machine the agent runs on, or null when no non-blank name is
 * known.
 */
fun runsOn(row: AgentRow, page: AgentPageModel, model: AgentsModel): String? {
  val agent = row.agent
  val live = page.detail?.liveRun ?: row.live
  val deviceId = agent.deviceId ?: live?.deviceId ?: page.detail?.managed?.machine?.deviceId
  // A known machine title wins, even when it is blank.
  val machine = deviceId?.let { id -> model.machine(id)?.title }
    ?: agent.machineName
    ?: live?.machine
  // Blank names come back as null, so callers show their own fallback.
  return machine?.takeIf { it.isNotBlank() }
}

// Loads the agent's computer access review and shows the access sheet, either plain or with the
// reviewed computers and the save status.
@Composable
fun ComputerAccessPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    scope: CoroutineScope,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    // No managed detail means nothing is drawn and the effect is never launched.
    val managed = page.detail?.managed ?: return
    var review by remember { mutableStateOf<AgentAccessReview?>(null) }
    // Starts true so the first frame shows the loading text.
    var reviewLoading by remember { mutableStateOf(true) }
    var reviewError by remember { mutableStateOf<String?>(null) }
    // A state of its own, so a save that meets a conflict can ask for the review again.
    val reviewAttemptState = remember { mutableStateOf(0) }
    var reviewAttempt by reviewAttemptState
    // The timing object is rebuilt whenever api or scope changes.
    val timing = remember(api, scope) { AgentAccessTiming(api, scope) }
    // Reloads whenever the agent reference changes or a retry bumps the attempt counter.
    LaunchedEffect(agent.reference, reviewAttempt) {
        // Each attempt first returns to loading with no error.
        reviewLoading = true
        reviewError = null
        // settled stays false if the read throws, which lets the finally block pick the message.
        var settled = false
        try {
            when (
                val read = ai.selrira.chief.places.placeAttempt {
                    computerAccessPaneRead(api, agent)
                }
            ) {
                is PlaceRead.Got -> review = read.got
                is PlaceRead.Failed -> reviewError = read.error.message
            }
            // Reached only when the read returned without throwing.
            settled = true
        } finally {
            // A failure that escaped the read still reports a generic error, unless the effect was cancelled.
            if (isActive) {
                // A read that threw still shows the generic error.
                if (!settled) {
                    reviewError = ChiefError.wentWrong().message
                }
                // Loading ends only on an active effect, so a cancelled attempt leaves that to the
                // next one.
                reviewLoading = false
            }
        }
    }
    // Saves made through the plain sheet go through the legacy save path.
    val saveAccess = remember(scope, page, api, agent, model, openPage) {
        { access: ComputerAccessChange ->
            launchComputerAccessSave(scope, page, api, agent, model, openPage, access)
        }
    }
    // A stable local copy of the review for the null checks below.
    val editReview = review
    // With no review and no pending change, the pane shows plain states only.
    if (editReview == null && page.pendingComputerAccess == null) {
        // Loading or a failed read shows text, plus Try again after a failure. A finished read
        // with no review and no error shows the plain sheet.
        if (reviewLoading || reviewError != null) {
            ChiefText(reviewError ?: "Loading computer access…", ChiefType.body, color = Chief.colors.text)
            if (reviewError != null) {
                ChiefButton(
                    onClick = { reviewAttempt++ },
                    kind = ButtonKind.SECONDARY,
                ) { ChiefText("Try again", ChiefType.body, color = Chief.colors.text) }
            }
        } else {
            AgentComputerAccessSheet(
                agent = agent.name,
                access = page.currentComputerAccess ?: managed.access,
                computers = AccessComputer.of(model.machines),
                fallbackDeviceId = managed.machine?.deviceId,
                dismiss = done,
                inPlace = true,
                save = saveAccess,
            )
        }
        // The reviewed sheet below needs a review or a pending change.
        return
    }
    val reviewComputers = editReview?.computers
    // Computers come from the review when it has them, each offering its choice keys as harnesses.
    // Otherwise they come from the model's machines.
    val pickerComputers = if (editReview != null && reviewComputers != null) {
        reviewComputers.map { computer ->
            AccessComputer(
                id = computer.id,
                name = computer.name,
                harnesses = computer.choices.keys.toList(),
            )
        }
    } else {
        AccessComputer.of(model.machines)
    }
    // ready needs a loaded review with no loading and no error.
    val status = AccessSaveStatus(
        saving = page.savingComputerAccess,
        ready = editReview != null &&
            !reviewLoading &&
            reviewError == null,
        unsettled = page.pendingComputerAccess != null,
        failure = reviewError ?: page.computerAccessFailure?.message,
        retry = page.pendingComputerAccess?.let {
            // Keyed on the pending value, so a new pending change gets its own retry, which resends
            // the same write.
            remember(scope, page, timing, api, done, model, agent, it) {
                { submitComputerAccessWrite(it, scope, page, timing, api, done, model, agent, reviewAttemptState) }
            }
        } ?: if (reviewError != null) {
            // Bumping the counter reruns the review effect.
            remember<() -> Unit> { { reviewAttempt++ } }
        } else {
            null
        },
    )
    // The review's name, access and machine are preferred, with page and managed values as
    // fallbacks.
    AgentComputerAccessSheet(
        agent = editReview?.agentName ?: agent.name,
        access = editReview?.access ?: page.currentComputerAccess ?: managed.access,
        computers = pickerComputers,
        fallbackDeviceId = editReview?.machine,
        dismiss = done,
        status = status,
        inPlace = true,
        reviewedWords = remember(editReview) {
            { deviceId: String, harness: String -> computerChoiceWords(editReview, deviceId, harness) }
        },
        onReview = remember(timing) {
            { stage: String, cycle: Long -> timing.recordComputerAccessPhase(stage, cycle) }
        },
        save = remember(editReview, status, timing, scope, page, api, done, model, agent) {
            { change: ComputerAccessChange ->
                submitComputerAccessReview(editReview, status, timing, scope, page, api, done, model, agent, reviewAttemptState, change)
            }
        },
    )
}

/**
 * Starts the legacy computer-access save in the given scope and returns at once.
 */
internal fun launchComputerAccessSave(
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    agents: AgentsModel,
    openPage: (String) -> Unit,
    wanted: ComputerAccessChange,
    ): Unit {
         // The wanted change and openPage go to the legacy save.
         scope.launch {
                        computerAccessPaneLegacySave(model, api, summary, agents, wanted, openPage)
                        }
}

/**
 * Submits a computer-access write and notes its timing. On success it closes the pane and reloads
 * in the background. On failure it records a terminal kind and reloads the review after a
 * conflict.
 */
internal fun computerAccessPaneSubmit(
    scope: CoroutineScope,
    page: AgentPageModel,
    timing: AgentAccessTiming,
    api: ChiefApi,
    done: () -> Unit,
    model: AgentsModel,
    agent: AgentSummary,
    reloadState: MutableState<Int>,
    write: AgentAccessWrite,
    ): Unit {
                            // A local copy, so a retry can swap in a new journey id.
                            var current = write
                            // The start time is taken before the launch, so every timing note
                            // measures from the tap.
                            val started = SystemClock.elapsedRealtime()
                            scope.launch {
                                // A second submit while a save is running is dropped.
                                if (page.savingComputerAccess) return@launch
                                // A save that is still pending gets a fresh journey id for this attempt.
                                val pending = page.pendingComputerAccess != null
                                // The new journey id is set on the write before any note uses it.
                                if (pending) current = current.forJourney(UUID.randomUUID().toString())
                                // The intent note is written before the save call.
                                timing.note(current.journeyId, "save", "intent", started)
                                // Feedback runs in its own coroutine alongside the save.
                                scope.launch {
                                    computerAccessSubmitFeedback(page, timing, current, started)
                                }
                                // A true result means the save succeeded.
                                if (page.saveComputerAccess(api, current)) {
                                    timing.note(current.journeyId, "save", "receipt", started)
                                    // done runs before the follow-up work is launched.
                                    done()
                                    // The completion note, the agents load and the detail reload
                                    // each run in their own coroutine.
                                    scope.launch {
                                        computerAccessSubmitDone(pending, timing, current, started)
                                    }
                                    scope.launch {
                                        computerAccessSubmitLoad(model, api)
                                    }
                                    scope.launch {
                                        computerAccessSubmitReload(page, api, agent)
                                    }
                                } else {
                                    // The first match wins. For example, a "mutation_conflict"
                                    // reason that also timed out counts as a conflict; a
                                    // still-pending change with no other match counts as unknown.
                                    val failure = page.computerAccessFailure
                                    val terminal = if (failure?.reason in setOf("review_changed", "mutation_conflict")) "conflict"
                                    else if (failure?.transport == ChiefError.Transport.TIMED_OUT) "timeout"
                                    else if (page.pendingComputerAccess != null) "unknown"
                                    else "refused"
                                    // The terminal kind is recorded under the same journey id.
                                    timing.note(current.journeyId, "save", "terminal", started, terminal)
                                    // On a conflict the review is reloaded.
                                    if (terminal == "conflict") reloadState.bumpComputerAccessReload()
                                }
                            }
                        }

/**
 * Adds one to the counter; used as the review reload trigger.
 */
internal fun MutableState<Int>.bumpComputerAccessReload(): Unit {
    this.value = value + 1
}

/**
 * Forwards to computerAccessPaneSubmit with the arguments reordered, so the write comes last.
 */
internal fun submitComputerAccessWrite(
    write: AgentAccessWrite,
    scope: CoroutineScope,
    model: AgentPageModel,
    timing: AgentAccessTiming,
    api: ChiefApi,
    done: () -> Unit,
    agents: AgentsModel,
    summary: AgentSummary,
    state: MutableState<Int>,
    ): Unit {
                        computerAccessPaneSubmit(scope, model, timing, api, done, agents, summary, state, write)
                    }

/**
 * Adds one to the counter, the same as bumpComputerAccessReload.
 */
internal fun MutableState<Int>.bumpComputerAccessReloadSecond(): Unit {
    this.value = value + 1
}

/**
 * Forwards the phase and start time to the timing's review call.
 */
internal fun AgentAccessTiming.recordComputerAccessPhase(phase: String, started: Long): Unit {
    this.review(phase, started)
}

/**
 * Builds a write from the review and submits it, but only when a review exists and the status is
 * ready.
 */
internal fun submitComputerAccessReview(
    review: AgentAccessReview?,
    status: AccessSaveStatus,
    timing: AgentAccessTiming,
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    done: () -> Unit,
    agents: AgentsModel,
    summary: AgentSummary,
    state: MutableState<Int>,
    change: ComputerAccessChange,
    ): Unit {
                                // Otherwise the change is dropped. When it is sent, the write
                                // comes from review.command with a new save started on the timing.
                                if (review != null && status.ready) {
                                    computerAccessPaneSubmit(scope, model, timing, api, done, agents, summary, state, review.command(change, timing.beginSave()))
                                }
                            }
