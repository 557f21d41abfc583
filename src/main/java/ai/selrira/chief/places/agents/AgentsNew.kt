/*
 * Builds a two-step flow for making a new agent. On the first page the user types what the agent
 * should do; on the review page the drafted setup is listed, with sheets that edit its job,
 * schedule, authority and computer. The typed words live in AgentsModel. Send runs buildNewAgent,
 * which picks an owner, starts a setup draft, fills it, records the result as NewAgentBuilt and
 * pushes the SetupReview route. Each edit sheet passes a JsonObject of only the changed fields to
 * the review's change callback, and the review then closes the sheet. CreateFrame hosts both steps
 * in a dialog window of their own, and busy flags disable controls while a request runs.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import kotlinx.serialization.json.JsonObject
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.AgentSquareMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.fillSetupDraft
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ai.selrira.chief.client.places.AddAgentApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.PageRow
import androidx.compose.material3.Text
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.owners
import ai.selrira.chief.client.places.startSetupDraft
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.places.spaces.Lead
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.chiefCard
import androidx.compose.ui.semantics.selected
import kotlinx.serialization.json.JsonPrimitive

/** A one-tap suggestion chip. */
@Composable
internal fun StarterChip(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The precondition checks only for emptiness, so a label made of spaces still passes.
    pre(label.isNotEmpty()) { "A starter chip with no label is a dead control." }

    val colors = Chief.colors
    // The background and the border share one pill shape, so the fill and the hairline follow the
    // same outline.
    val shape = RoundedCornerShape(Radius.pill)
    // The outer Box holds the minimum touch height and the click, while the drawn pill sits on the
    // text inside it, so the tap area can be taller than the visible chip.
    Box(
        modifier = Modifier
            .heightIn(min = Size.target)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ChiefText(
            text = label,
            style = ChiefType.compact,
            color = colors.text,
            maxLines = 1,
            modifier = Modifier
                .background(colors.surface, shape)
                .border(Border.hairline, colors.line, shape)
                .padding(horizontal = Space.s3, vertical = Space.s1),
        )
    }
}

/** A bare top-bar word action, at least the target size each way. */
@Composable
internal fun TopBarWords(label: String, modifier: Modifier, onClick: () -> Unit) {
    // The precondition rejects an empty label but not a blank one.
    pre(label.isNotEmpty()) { "A top-bar action with no label is a control that reads nothing." }
    // The caller's modifier is applied first, so the alignment CreateFrame passes in (start or end
    // of the top bar) positions the whole target box; the padding comes after the click, so the
    // padded area is tappable too.
    Box(
        modifier = modifier
            .heightIn(min = Size.target)
            .widthIn(min = Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s2),
        contentAlignment = Alignment.Center,
    ) {
        ChiefText(label, ChiefType.ui, color = Chief.colors.textSecondary, maxLines = 1)
    }
}

// --- Sheets: when it runs ------------------------------------------------------------------

/** When it runs — the schedule choices and a time picker. */
@Composable
internal fun WhenSheet(
    review: AgentSetupReview,
    card: AgentSetupReview.Card,
    onCancel: () -> Unit,
    onChoose: (JsonObject) -> Unit,
) {
    val colors = Chief.colors
    val context = LocalContext.current

    // The starting cadence, hour and minute are computed once per review hash, so a new version of
    // the review resets the baseline that dirty is measured against.
    val initial = remember(review.hash) {
        NewAgentWhen.now(review.fields["cadence"])
    }
    // Keyed on the same hash as initial, so the picked choice and the baseline always come from
    // the same review version.
    var choice by remember(review.hash) {
        // Held, never inferred: the contract's cadence word is the starting choice.
        mutableStateOf(initial.choice)
    }
    // The dial's 24-hour layout follows the device setting read through the current context.
    val clock = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = android.text.format.DateFormat.is24HourFormat(context),
    )

    // Time means something only where it is doing something — the two real schedules.
    val timeMatters = choice == "morning" || choice == "weekdays"
    // Save turns on only for a real change. For example, with an initial "morning" at 9:00, moving
    // the clock to 9:30 makes it dirty, and so does picking "weekdays". Staying on "kept" never
    // does, whatever the clock says.
    val dirty = choice != "kept" &&
        (choice != initial.choice ||
            (timeMatters && (clock.hour != initial.hour || clock.minute != initial.minute)))

    AgentsSheet(dismiss = onCancel) {
        AgentsSheetHeader(title = "When it runs", closeTitle = "Cancel", close = onCancel)

        // A cadence nobody chose is shown as its own row, ahead of the real choices.
        val choices = if (choice == "kept") {
            listOf("kept" to "Chief's choice") + NewAgentWhen.CHOICES
        } else {
            NewAgentWhen.CHOICES
        }
        // Each pair is destructured into its stored value and its shown label; a tap only changes
        // the local choice, and nothing is sent until Save.
        ManageList(choices) { (value, label) ->
            val picked = choice == value
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Size.target)
                    .clickable(role = Role.Button, onClick = { choice = value }),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(
                    label,
                    ChiefType.ui,
                    color = if (picked) Chief.colors.accent else Chief.colors.text,
                )
            }
        }

        // While the cadence is still "kept", the card's own wording explains when it runs, since
        // no time picker is shown.
        if (choice == "kept") {
            ChiefText(card.whenRuns, ChiefType.small, color = colors.textSecondary)
        }

        // The picker is hidden for other choices, but the clock state stays remembered, so
        // switching back to a timed schedule shows the time set earlier.
        if (timeMatters) {
            // A real time, rendered, never a raw cron field.
            ChiefText("Time", ChiefType.label, color = colors.textMuted)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                androidx.compose.material3.TimePicker(
                    state = clock,
                    colors = androidx.compose.material3.TimePickerDefaults.colors(
                        clockDialColor = colors.subtle,
                        selectorColor = colors.accent,
                        containerColor = colors.surface,
                        timeSelectorSelectedContainerColor = colors.accentSoft,
                        timeSelectorUnselectedContainerColor = colors.subtle,
                        timeSelectorSelectedContentColor = colors.accentText,
                        timeSelectorUnselectedContentColor = colors.text,
                    ),
                )
            }
        }

        ChiefText(
            text = "It always answers when you message it or @mention it. " +
                "A schedule adds runs of its own.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )

        // Save sends only the cadence, built by NewAgentWhen.cadence from the choice and the
        // picker's hour and minute. The "kept" check repeats what saveEnabled already rules out.
        // The sheet does not close itself; the review closes it after applying the change.
        SaveCancel(
            saveEnabled = dirty,
            onCancel = onCancel,
            onSave = {
                if (choice != "kept") {
                    onChoose(
                        JsonObject(
                            mapOf(
                                "cadence" to NewAgentWhen.cadence(choice, clock.hour, clock.minute),
                            ),
                        ),
                    )
                }
            },
        )
    }
}

/** A tappable row with a title, an optional second line and a trailing chevron. */
@Composable
internal fun ChoiceLine(title: String, line: String, open: () -> Unit) {
    // An empty second line means "no second line", unlike PickLine, which uses null for that.
    pre(title.isNotEmpty()) { "a destination row needs a name" }
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Size.target)
            .clickable(role = Role.Button, onClick = open)
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, ChiefType.uiStrong, colors.text)
            if (line.isNotEmpty()) ChiefText(line, ChiefType.small, colors.textSecondary)
        }
        ChiefText("›", ChiefType.ui, colors.textMuted)
    }
}

/** A radio-style row with a title, an optional second line and a check mark when selected. */
@Composable
internal fun PickLine(title: String, line: String?, selected: Boolean, onClick: () -> Unit) {
    // The row is announced as a radio button, with a spoken state of "selected" or "not selected"
    // alongside the visible check mark.
    pre(title.isNotEmpty()) { "a create row needs a name" }
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Size.target)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                stateDescription = if (selected) "selected" else "not selected"
            }
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, ChiefType.uiStrong, colors.text)
            if (line != null) ChiefText(line, ChiefType.small, colors.textSecondary)
        }
        if (selected) ChiefText("✓", ChiefType.uiStrong, colors.accentText)
    }
}

/** The moment heading above the review list: the name, said big, in place. */
@Composable
fun ReviewHeading(name: String) {
    // Unlike the other rows, this one rejects blank names as well as empty ones.
    pre(name.isNotBlank()) { "heading the review needs a name to say" }
    val colors = Chief.colors
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.CenterVertically) {
        // The square mark is drawn from the name at a fixed 48 dp.
        AgentSquareMark(AgentMark.Own(null, name), size = 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(name, ChiefType.heading, colors.text, Modifier.semantics { heading() })
            ChiefText("Tap any row to tweak before turning on.", ChiefType.small, colors.textSecondary)
        }
    }
}

/** One review row: a quiet tap-target line; [tappable] decides whether it opens via [open]. */
@Composable
fun ReviewRow(label: String, value: String, sub: String? = null, tappable: Boolean, open: () -> Unit) {
    // Both label and value must be non-empty; sub is optional and is drawn only when non-null.
    pre(label.isNotEmpty() && value.isNotEmpty()) { "every review row says what it reviews" }
    val colors = Chief.colors
    // The first argument of clickable is its enabled flag, so a row that is not tappable ignores
    // taps and shows no chevron.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(tappable, role = Role.Button, onClick = open)
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(label, ChiefType.label, colors.textMuted)
            ChiefText(value, ChiefType.ui, colors.text)
            if (sub != null) ChiefText(sub, ChiefType.small, colors.textSecondary)
        }
        if (tappable) ChiefText("›", ChiefType.ui, colors.textMuted)
    }
}

// Builds a new agent from the typed words and opens its setup review, or shows an error.
// A build already asked for the same words just opens its review again.
suspend fun buildNewAgent(
    model: AgentsModel,
    drafting: MutableState<Boolean>,
    notice: MutableState<String?>,
    api: ChiefApi,
    source: String?,
) {
    // The words are read once, so the reuse check and the draft both use the same text even if the
    // field changes during the request.
    val words = model.newAgentWords
    // drafting works as a re-entry lock: a second call while one is running, or a call with blank
    // words, returns without touching the notice.
    if (drafting.value || words.isBlank()) return
    val built = model.newAgentBuilt
    // asked is set to true only after fillSetupDraft succeeds, so a draft that was started but
    // never filled goes down the full path again, where newAgentPageDraftFor reuses it instead of
    // starting another.
    if (built != null && built.words == words && built.asked) {
        model.push(AgentsRoute.SetupReview(built.review.id))
        return
    }
    // The flag is set before the first suspension and cleared in the finally block on every path,
    // including errors and cancellation.
    drafting.value = true
    // Any notice from an earlier attempt is cleared before this attempt starts.
    notice.value = null
    try {
        // The context is captured up front so the catch blocks can check whether this coroutine is
        // still active when deciding to show a notice.
        val context = currentCoroutineContext()
        try {
            // A null draft means the owner read or the draft start failed, and that step has
            // already written its own notice, so nothing more happens here.
            val draft = newAgentPageDraftFor(model, api, notice, source, words)
            if (draft != null) {
                when (val read = placeAttempt { api.agentsPlace.fillSetupDraft(draft) }) {
                    is PlaceRead.Got -> {
                        // Recording the build as asked lets a later Send with identical words skip
                        // straight to this review.
                        model.builtNewAgent(NewAgentBuilt(words, read.got, true))
                        model.push(AgentsRoute.SetupReview(read.got.id))
                    }
                    is PlaceRead.Failed -> notice.value = read.error.message
                }
            }
        } catch (e: Throwable) {
            // Every path through this block ends by rethrowing, so the caller still sees the
            // failure; the block only decides whether a generic notice is written first.
            try {
                if (Boundary.fails(e)) {
                    // Only a still active page gets the notice; boundary errors while showing it are dropped.
                    try {
                        if (context.isActive) {
                            notice.value = ChiefError.wentWrong().message
                        }
                    } catch (inner: Throwable) {
                        // An error that Boundary.contains accepts is dropped, so the original
                        // exception is rethrown; any other error propagates in its place.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // If e is itself a CancellationException, this rethrow is caught just below, so
                // the active-context check runs again before it finally leaves.
                throw e
            } catch (cancel: CancellationException) {
                // A cancellation of this coroutine leaves the context inactive, so no notice is
                // written; one raised while the coroutine is still active, such as from inner
                // work, does show the generic message.
                if (context.isActive) {
                    try {
                        notice.value = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
        }
    } finally {
        // The lock is released even when an exception escapes, so Send becomes usable again.
        drafting.value = false
    }
}

/** A full-screen step: a top bar with the way out, the step's name and an
 *  optional trailing action, then a scrolling body and a pinned footer.
 */
@Composable
fun CreateFrame(
    leaveWords: String,
    step: String,
    leave: () -> Unit,
    trail: Pair<String, () -> Unit>? = null,
    pinned: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same precondition helper as elsewhere, written fully qualified; both the exit label and
    // the step name must be non-empty.
    ai.selrira.chief.contract.pre(leaveWords.isNotEmpty() && step.isNotEmpty()) { "a way out and the step it is" }
    val colors = Chief.colors
    // Compose one dialog: a fresh window, its own root view, so an open keyboard shifts this window only.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = leave,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Back does the same as the way out.
        BackHandler(onBack = leave)
        // WindowInsets.union takes the larger inset on each side. With the keyboard open, the
        // bottom padding is the keyboard's height; with it closed, it is the navigation bar's. The
        // two are never added together.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .statusBarsPadding()
                // the keyboard's height, so the dialog root stays above it and a focused field is visible
                .windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.ime.union(androidx.compose.foundation.layout.WindowInsets.navigationBars)),
        ) {
            // The exit action, the step name and the optional trailing action overlap in one Box,
            // aligned start, center and end; the step name is kept to one line.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = Tokens.Space.S2),
            ) {
                TopBarWords(
                    label = leaveWords,
                    modifier = Modifier.align(Alignment.CenterStart),
                    onClick = leave,
                )
                ChiefText(
                    text = step,
                    style = ChiefType.label,
                    color = colors.textMuted,
                    modifier = Modifier.align(Alignment.Center).semantics { heading() },
                    maxLines = 1,
                )
                // Without a trail pair, the right side of the bar stays empty.
                trail?.let { (words, act) ->
                    TopBarWords(
                        label = words,
                        modifier = Modifier.align(Alignment.CenterEnd),
                        onClick = act,
                    )
                }
            }
            // weight(1f) gives the body all the height left between the bar and the footer, so
            // only the body scrolls and the footer stays pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.S4)
                    .padding(bottom = Tokens.Space.S4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            ) { content() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            ) { pinned() }
        }
    }
}

// ─── the place ────────────────────────────────────────────────────────────────────────────────────────────

/**
 * The New agent page: the agent's mission in plain words with starter chips below it, and, when no
 * space is given, the setups for connecting an agent the user already has. A space being viewed
 * arrives as [space].
 */
@Composable
fun NewAgentPage(model: AgentsModel, api: ChiefApi, space: String?) {
    // A null space means the page was opened outside any space; only then are the connect-existing
    // rows shown.
    pre(space == null || AgentSpace.isId(space)) { "space must be an agent space id" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The add API is rebuilt only when the api instance changes.
    val add = remember(api) { AddAgentApi(api.tools) }
    // busy and problem are passed to buildNewAgent as MutableState objects, so the coroutine can
    // write them and the page recomposes.
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Controls whether the sheet of agent systems and apps is shown.
    var setups by remember { mutableStateOf(false) }

    // Outside a space, fetch the add choices once unless the model already keeps them.
    LaunchedEffect(api.server, space) {
        // The effect is keyed on the server and the space, so it runs again if either changes;
        // choices already kept on the model are not fetched again.
        if (space != null || model.addKept != null) return@LaunchedEffect
        // A failed read is ignored here, so the model stays without choices and the first setup
        // row falls back to its fixed subtitle.
        val chosen = placeAttempt { add.choices(null) } as? PlaceRead.Got ?: return@LaunchedEffect
        model.keepAdd(chosen.got)
    }

    // Stays null until the add choices are kept on the model.
    val deriving = model.addKept?.harnessComputer()
    // Remembered per model so CreateFrame and its back handler receive the same lambda across
    // recompositions; cancelling calls model.movedOn(null).
    val cancel = remember(model) { { cancelNewAgent(model) } }
    // The footer shows any problem above Send, and Send is enabled only when not busy and the
    // words are not blank, which matches the early return in buildNewAgent. The field caps the
    // words at 40000 characters.
    CreateFrame(
        leaveWords = "✕ Cancel",
        step = "New agent · 1 of 2",
        leave = cancel,
        pinned = {
            val failure = problem.value
            if (failure != null) AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), failure)
            ChiefButton(
                onClick = {
                    // While busy, Send and the chips are disabled, so a second build cannot start
                    // mid-request; the build drafts the words, fills the draft and opens its review.
                    scope.launch { buildNewAgent(model, busy, problem, api, space) }
                },
                kind = ButtonKind.PRIMARY,
                fullWidth = true,
                enabled = !busy.value && !model.newAgentWords.isBlank(),
            ) {
                // The button label switches to "Working…" for as long as busy is true.
                Text(if (busy.value) "Working…" else "Send")
            }
        },
        content = {
            ChiefText(
                "What should it do?",
                ChiefType.title,
                colors.text,
                Modifier.semantics { heading() }
            )
            ChiefText(
                "Say it in plain English. Chief fills in the schedule, access, and computer for you to review.",
                ChiefType.small,
                colors.textSecondary
            )
            ChiefField(
                value = model.newAgentWords,
                onValueChange = { model.newAgentWords = it.take(40000) },
                placeholder = "Example: Every weekday at 6pm, summarize what happened today and post it in my space.",
                modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                singleLine = false,
                label = "What should it do?"
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top
            ) {
                // A chip replaces the whole text with its starter words rather than adding to it,
                // and chips ignore taps while a build is running.
                NewAgentWords.CHIPS.forEach { (label, words) ->
                    StarterChip(label, !busy.value) { model.newAgentWords = words }
                }
            }
            if (space == null) {
                ChiefText(
                    "Or connect one you already have",
                    ChiefType.label,
                    colors.textMuted,
                    Modifier.padding(top = Tokens.Space.S3).semantics { heading() }
                )
                // The two indices pick which setup row NewAgentSetupRow draws.
                ManageList(listOf(0, 1)) { row ->
                    NewAgentSetupRow(row, deriving, model) { setups = true }
                }
            }
        },
    )
    if (setups) {
        AgentsSheet({ setups = false }) {
            // Both the scrim dismissal and the header's Close action hide the sheet by clearing
            // the same flag.
            AgentsSheetHeader("Hermes, OpenClaw, Claude, ChatGPT", "Close") { setups = false }
            ManageList(listOf(0, 1)) { row ->
                NewAgentSetupList(row, model) { setups = false }
            }
        }
    }
}

/** A way to connect an agent you already have: one running on your computers (row 0), or an agent
 *  system or app (row 1), which opens the list of those. */
@Composable
private fun NewAgentSetupRow(row: Int, deriving: String?, model: AgentsModel, openSetups: () -> Unit) {
    // Row 0 opens the Add route; any other index draws the second row, which opens the sheet.
    if (row == 0) {
        PageRow(
            title = "Agents you already run",
            subtitle = deriving?.let { NewAgentWords.foundOn(it) } ?: "Claude Code, Codex and sessions on your computers",
            onClick = { model.push(AgentsRoute.Add) },
        )
    } else {
        PageRow(title = "Hermes, OpenClaw, Claude, ChatGPT", subtitle = "An agent system, an app or another agent", onClick = openSetups)
    }
}

/** The setups in the sheet: an agent system's gateway (row 0), or an app or another agent (row 1). */
@Composable
private fun NewAgentSetupList(row: Int, model: AgentsModel, close: () -> Unit) {
    // Row 0 goes to the gateway Where route; any other index goes to AddApp.
    val (title, route) = if (row == 0) "Hermes or OpenClaw" to AgentsRoute.Where(AgentPlace.GATEWAY)
    else "Claude, ChatGPT or another agent" to AgentsRoute.AddApp()
    // The sheet closes before the route is pushed, so it is gone when navigation happens.
    PageRow(title = title, onClick = {
        close()
        model.push(route)
    })
}

private fun newAgentPageLambda8Lambda7(): String = "the space it was opened from, by its id"

/** Picks the owner to create the agent for: the current one if it is personal or admin,
 *  else the first personal one, else "personal". Reports a failed read and gives null. */
private suspend fun newAgentPageOrg(api: ChiefApi, state: MutableState<String?>): String? {
    // Worked example: owners A (personal), B (admin, current) and C (neither) give the candidates
    // A and B, and the current B wins. If C were current, it is not a candidate, so the first
    // personal owner, A, is picked. With no personal candidate and no current admin, the literal
    // "personal" is returned.
    val who = placeAttempt { api.agentsPlace.owners() }
    return when (who) {
        is PlaceRead.Got -> {
            val candidates = who.got.owners.filter { it.personal || it.admin }
            candidates.firstOrNull { it.id == who.got.current }?.id
                ?: candidates.firstOrNull { it.personal }?.id
                ?: "personal"
        }
        is PlaceRead.Failed -> { state.value = who.error.message; null }
    }
}

/** Reuses the built draft when its words match; otherwise starts a setup draft for the chosen owner. */
internal suspend fun newAgentPageDraftFor(
    model: AgentsModel,
    api: ChiefApi,
    state: MutableState<String?>,
    space: String?,
    words: String,
): AgentSetupReview? {
    // A stored build with the same words is reused whether or not it was filled, so repeated Sends
    // do not start duplicate drafts.
    model.newAgentBuilt?.takeIf { it.words == words }?.let { return it.review }
    // A null owner means the owner read failed and has already set the notice.
    val org = newAgentPageOrg(api, state) ?: return null
    // A new draft is stored with asked false; buildNewAgent flips it to true only after the fill
    // succeeds.
    return when (val read = placeAttempt { api.agentsPlace.startSetupDraft(words, org, space) }) {
        is PlaceRead.Got -> { model.builtNewAgent(NewAgentBuilt(words, read.got, false)); read.got }
        is PlaceRead.Failed -> { state.value = read.error.message; null }
    }
}

/**
 * Leaving the new-agent page is reported to the model with no destination.
 */
internal fun cancelNewAgent(model: AgentsModel) { model.movedOn(null) }

private fun newAgentPageLambda33Lambda32(line: MutableState<Boolean>) { line.value = false }

private fun starterChipLambda36Lambda35(): String = "a starter is named"

private fun choiceLineLambda40Lambda39(): String = "a row is named"

private fun reviewRowLambda45Lambda44(): String = "a labelled row with its value"

private fun reviewHeadingLambda51Lambda50(): String = "the agent's name, or New agent"

/** Marks the review's title as a heading for accessibility. */
private fun SemanticsPropertyReceiver.reviewHeadingLambda55Lambda54Lambda53Lambda52() { heading() }

// The review page that lists what the agent will do, its status notes, and the sheet it opens.
@Composable
internal fun NewAgentReview(
    model: AgentsModel,
    api: ChiefApi,
    shown: AgentSetupReview,
    card: AgentSetupReview.Card,
    canEdit: Boolean,
    busy: Boolean,
    problem: String?,
    statusMessage: String?,
    applied: List<String>,
    made: String?,
    undoChange: String?,
    firstRunReceipt: Pair<String, String>?,
    fullAccessConfirmed: Boolean,
    confirmFullAccess: (Boolean) -> Unit,
    change: (JsonObject) -> Unit,
    turnOn: () -> Unit,
    openMade: (String) -> Unit,
    discard: () -> Unit,
    undo: (String) -> Unit,
    openPage: (String, Boolean) -> Unit,
) {
    // The card passed in must be the review's own card, and the review must not be one that
    // updates an existing agent.
    pre(shown.card == card && shown.updatesAgent.not()) { "Review does not match the card." }
    val c = Chief.colors
    // Trailing slashes are removed, so an origin ending in "/" still gives a single slash before
    // "/agents/add/review/".
    val origin = api.server.origin.trimEnd('/')
    // The open sheet is keyed on the review id, so moving to another review closes it, while a new
    // version of the same review keeps it open.
    var openSheet by remember(shown.id) { mutableStateOf<ReviewSheet?>(null) }
    // Sheets open only when the user can edit, no request is running and the draft is not still
    // pending.
    val canOpenControls = canEdit && busy.not() && shown.pending.not()
    // Back pops the route. The Discard action is offered only while editing is allowed and no
    // agent has been made yet, and it ignores taps while busy.
    CreateFrame(
        "‹ Back", "Review · 2 of 2",
        model::pop,
        if (canEdit && made == null) "Discard" to fun() { if (busy.not()) discard() } else null,
        {
            // The footer chooses one main button. Once an agent is made, it links to that agent.
            // Otherwise, with no status message, it offers Turn on. While a status message is
            // shown and nothing is made, there is no main button.
            problem?.let { AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it) }
            when {
                made != null -> ChiefButton({ openMade(made) }, ButtonKind.PRIMARY, fullWidth = true) {
                    ChiefText("See the agent", ChiefType.ui, Chief.colors.text)
                }
                // Turn on needs a ready review and no running request. When there is a full-access
                // warning, the user must also have ticked the confirmation below.
                statusMessage == null -> ChiefButton(
                    turnOn,
                    ButtonKind.PRIMARY,
                    fullWidth = true,
                    enabled = shown.ready && busy.not() && (shown.fullAccessWarning == null || fullAccessConfirmed)
                ) {
                    // Already applied steps change the label to "Finish turning on".
                    val label = when {
                        busy -> "Turning on…"
                        applied.isNotEmpty() -> "Finish turning on"
                        else -> "Turn on"
                    }
                    ChiefText(label, ChiefType.ui, Chief.colors.text)
                }
            }
        },
    ) {
        ReviewHeading(card.name)
        if (shown.pending) ChiefText("Chief is drafting…", ChiefType.small, c.textSecondary)
        shown.chiefProblem?.let { AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it) }
        statusMessage?.let { AgentsNote(AgentsNoteTone.INFO, PlaceIcon.of(ChiefIcon.CHECK), it) }
        if (applied.isNotEmpty()) AgentsNote(
            AgentsNoteTone.INFO, PlaceIcon.of(ChiefIcon.CHECK), "Already applied: ${applied.joinToString(", ")}."
        )
        // Rows follow the ReviewSheet declaration order, and the authority row gets its own title.
        // With controls closed, onEdit is null and the row cannot open a sheet.
        ManageList(ReviewSheet.entries.toList()) {
            PlaceRow(
                title = if (it == ReviewSheet.AUTHORITY) "Can the agent" else it.label,
                value = it.value(card),
                icon = it.icon,
                last = it.ordinal == ReviewSheet.entries.lastIndex,
                onEdit = if (canOpenControls) { { openSheet = it } } else null,
                editable = canOpenControls
            )
        }
        if (shown.needs.isNotEmpty()) {
            ChiefText("Still needed", ChiefType.uiStrong, c.text, Modifier.semantics { heading() })
            shown.needs.forEach { AgentsNote(AgentsNoteTone.INFO, PlaceIcon.of(ChiefIcon.INFO), it) }
        }
        // Any accounts section whose text is not exactly "None waiting" shows the Connect accounts
        // button.
        if (shown.sections.any { it.id == "accounts" && it.text != "None waiting" })
            ChiefButton({ openPage("$origin/agents/add/review/${shown.id}", false) }, ButtonKind.SECONDARY, enabled = busy.not()) {
                ChiefText("Connect accounts", ChiefType.ui, Chief.colors.text)
            }
        // Folder help is offered when any spaces entry has the level "folders". It opens the same
        // review page as Connect accounts.
        val folderAssist = canEdit && shown.fields["spaces"].array.orEmpty()
            .any { it.obj?.get("level").string == "folders" }
        if (folderAssist) ChiefButton({
            openPage("$origin/agents/add/review/${shown.id}", false)
        }, ButtonKind.SECONDARY, enabled = busy.not()) {
            ChiefText("Choose folders", ChiefType.ui, Chief.colors.text)
        }
        val accessDetails = shown.sections.firstOrNull { it.id == "computerAccess" }
        val localComputer = shown.fields["computerAccess"].obj
        // The access card appears only when the chosen computer access is "full" and the review
        // has a computerAccess section. The confirmation checkbox inside it appears only when
        // there is a warning.
        if (localComputer?.get("access").string == "full" && accessDetails != null) {
            Column(
                Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)
            ) {
                ChiefText(accessDetails.title, ChiefType.uiStrong, c.text)
                ChiefText(accessDetails.text, ChiefType.ui, c.text)
                shown.fullAccessWarning?.let { warning ->
                    ChiefText(warning, ChiefType.small, c.warning)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(fullAccessConfirmed, confirmFullAccess, enabled = busy.not())
                        ChiefText("I confirm the full computer access shown above.", ChiefType.ui, c.text)
                    }
                }
            }
        }
        // The receipt applies only to this review. For example, the pair ("r1", "c9") while review
        // r1 is shown opens the review page with "?change=c9#first-run" and the flag true.
        firstRunReceipt?.takeIf { it.first == shown.id }?.second?.let { change ->
            ChiefButton({
                openPage("$origin/agents/add/review/${shown.id}?change=$change#first-run", true)
            }, ButtonKind.SECONDARY, enabled = busy.not()) {
                ChiefText("Repair", ChiefType.ui, Chief.colors.text)
            }
        }
        // Undo passes back the change it was given; the note under it is shown only alongside the
        // Undo button.
        if (undoChange != null) {
            ChiefButton({ undo(undoChange) }, ButtonKind.SECONDARY, enabled = busy.not()) {
                ChiefText("Undo", ChiefType.ui, Chief.colors.text)
            }
            ChiefText("Connected accounts stay connected.", ChiefType.small, c.textSecondary)
        }
    }
    // Every sheet's save runs the change and then clears openSheet, so a sheet never stays open
    // after saving.
    val close: () -> Unit = { openSheet = null }
    when (openSheet) {
        ReviewSheet.JOB -> JobSheet(shown, close) {
            change(it); close()
        }

        ReviewSheet.WHEN -> WhenSheet(shown, card, close) {
            change(it); close()
        }

        ReviewSheet.AUTHORITY -> AuthoritySheet(card, close) {
            change(it); close()
        }

        ReviewSheet.WHERE -> WhereSheet(shown, card, close) {
            change(it); close()
        }

        null -> Unit
    }
}

/** A row of the review: what it is, what the card says, and, when it can be changed, the sheet it
 *  opens. The list draws the dividers, so [last] changes nothing here. */
@Composable
private fun PlaceRow(title: String, value: String, icon: ChiefIcon, last: Boolean, onEdit: (() -> Unit)?, editable: Boolean) {
    // The chevron appears only when the row is editable and has an action, and taps are turned off
    // when it is not editable.
    ManageRow(
        title,
        value,
        leading = { Lead(icon) },
        trailing = if (editable && onEdit != null) ({ ChiefText("›", ChiefType.small) }) else null,
        onClick = if (editable) onEdit else null,
    )
}

/* ---- Naming an agent's job ----
   The review's job and name stay editable; only what changed is saved. */

@Composable
fun JobSheet(
    review: AgentSetupReview,
    close: () -> Unit,
    save: (JsonObject) -> Unit,
) {
    val colors = Chief.colors
    // A missing or non-string name or job is treated as empty text.
    val nameId = review.fields["name"].string ?: ""
    val jobId = review.fields["job"].string ?: ""
    // Both text states reset when the review's hash changes, so edits start over from the newest
    // version.
    val nameText = remember(review.hash) { mutableStateOf(nameId) }
    val jobText = remember(review.hash) { mutableStateOf(jobId) }
    // The name is compared after trimming and is kept only if it is non-blank. A stored "Digest"
    // with a typed " Digest " counts as no change. The job is compared untrimmed, so an added
    // trailing space does count as a change.
    val changed = buildMap {
        if (nameText.value.trim() != nameId && nameText.value.isNotBlank()) {
            put("name", JsonPrimitive(nameText.value.trim()))
        }
        if (jobText.value != jobId) put("job", JsonPrimitive(jobText.value))
    }
    AgentsSheet(close) {
        AgentsSheetHeader("Job", "Cancel", close)
        ChiefText("Name", ChiefType.label, colors.textMuted)
        // Names are cut to 80 characters as they are typed.
        ChiefField(
            nameText.value, { nameText.value = it.take(80) },
            "New agent", Modifier.fillMaxWidth(), label = "Name",
        )
        ChiefText("Job", ChiefType.label, colors.textMuted)
        ChiefField(
            jobText.value, { jobText.value = it.take(40000) },
            "Example: Every weekday at 6pm, summarize what happened today and post it in my space.",
            Modifier.fillMaxWidth().heightIn(min = 110.dp), label = "Job",
        )
        // Save needs a non-blank job and at least one changed field, and it sends only those
        // fields.
        SaveCancel(
            saveEnabled = jobText.value.isNotBlank() && changed.isNotEmpty(),
            onCancel = close,
            onSave = { save(JsonObject(changed)) },
        )
    }
}

/* ---- Standing authority ----
   Each rung is a choice; picking a different one saves it. */

@Composable
fun AuthoritySheet(
    card: AgentSetupReview.Card,
    close: () -> Unit,
    save: (JsonObject) -> Unit,
) {
    AgentsSheet(close) {
        AgentsSheetHeader("Standing authority", "Cancel", close)
        ChiefText(AgentCardWords.authority(card.name), ChiefType.small, Chief.colors.textSecondary)
        // Each rung is a pair of a stored value and the words shown for it; the selected rung is
        // the one matching the card's authority.
        ManageList(AgentCardWords.RUNGS) { rung ->
            val picked = rung.first == card.authority
            // This call resolves to the mark-first PickLine at the bottom of the file, since its
            // second argument is a non-null String.
            PickLine(if (picked) "✓" else "○", rung.second, picked) {
                // Tapping the rung already in place just closes the sheet; any other rung is saved
                // as authorityRung.
                if (picked) {
                    close()
                } else {
                    save(JsonObject(mapOf("authorityRung" to JsonPrimitive(rung.first))))
                }
            }
        }
    }
}

/* ---- Where it runs ----
   Shows where it runs and, when full computer access was chosen, lets the computer
   it is on be picked. */

@Composable
fun WhereSheet(
    shown: AgentSetupReview,
    card: AgentSetupReview.Card,
    close: () -> Unit,
    save: (JsonObject) -> Unit,
) {
    val colors = Chief.colors
    // Without a computerAccess object, or with no computer choices, the sheet only describes where
    // the agent runs.
    val access = shown.fields["computerAccess"].obj
    AgentsSheet(close) {
        AgentsSheetHeader(
            "Where it runs",
            if (shown.computerChoices.isNotEmpty() && access != null) "Cancel" else "Close",
            close,
        )
        // The header says Cancel when there is a choice to make and Close when the sheet only
        // informs.
        if (shown.computerChoices.isNotEmpty() && access != null) {
            val chosen = access["computer"].string
            ChiefText(
                "Choose the computer its full computer access is on.",
                ChiefType.small, colors.textSecondary,
            )
            ManageList(shown.computerChoices) { choice ->
                val picked = choice.id == chosen
                PickLine(if (picked) "✓" else "○", choice.name, picked) {
                    // The whole computerAccess object is sent back with only its "computer" key
                    // replaced, so keys such as "access" keep their values.
                    save(
                        JsonObject(
                            mapOf("computerAccess" to JsonObject(access + ("computer" to JsonPrimitive(choice.id)))),
                        ),
                    )
                }
            }
        } else {
            ChiefText(card.where, ChiefType.ui, colors.text)
            ChiefText(
                "You can change where it runs on its page once it is on.",
                ChiefType.small, colors.textSecondary,
            )
            ChiefButton(close, ButtonKind.SECONDARY, fullWidth = true) {
                ChiefText("Close", ChiefType.ui, Chief.colors.text)
            }
        }
    }
}

/* ---- Pieces ---- */

@Composable
fun SaveCancel(saveEnabled: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    // Save is the primary, full-width action and is disabled until the caller reports a real
    // change; Cancel is always available.
    ChiefButton(onSave, ButtonKind.PRIMARY, fullWidth = true, enabled = saveEnabled) {
        ChiefText("Save", ChiefType.ui, Chief.colors.text)
    }
    ChiefButton(onCancel, ButtonKind.QUIET, true) {
        ChiefText("Cancel", ChiefType.ui, Chief.colors.text)
    }
}

/**
 * One choice, as a row that TalkBack announces as selected or not rather than a bare label.
 */
@Composable
@JvmName("PickMarkLine")
private fun PickLine(mark: String, text: String, selected: Boolean, onClick: () -> Unit) {
    // The selected state is exposed through the selected semantics property rather than spoken
    // text. The row has only its 14 dp vertical padding, with no minimum target height.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(vertical = 14.dp)
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The mark is muted when the row is not selected, while the choice text keeps the normal
        // color.
        ChiefText(mark, ChiefType.ui, if (selected) Chief.colors.text else Chief.colors.textMuted)
        ChiefText(text, ChiefType.body, Chief.colors.text)
    }
}
