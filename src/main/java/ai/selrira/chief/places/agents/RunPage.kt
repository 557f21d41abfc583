/*
 * Draws the page for a single agent run. RunPageView creates a RunPageModel keyed on the run id,
 * loads it and then observes it, and once page.detail is present stacks the section composables,
 * each reading the same AgentRunDetail: hero, summary, where it runs, live output, coverage,
 * effects, produced items, report, filed rows and observed ids. Actions in the sections launch
 * coroutines that work through the page model: stop, refresh, undo, load more effects, steer and
 * retry. The model's busy set disables the matching button while its action is in flight. The
 * steer sheet and the feedback sheet are toggled by local state in RunPageView. The feedback sheet
 * also needs an AgentPageModel for the run's agent, which exists only when the agents model has a
 * row for that agent.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentEffect
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.AgentRunOpen
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.LogForm
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.chat.ChatMarkdown
import ai.selrira.chief.places.chat.RunLogView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * The head of the run page: the agent that ran it, its title and outcome, when it started, and
 * the actions on the run (open, discuss, steer, stop, refresh).
 */
@Composable
internal fun RunHero(
    run: AgentRun,
    page: RunPageModel,
    agentsModel: AgentsModel,
    api: ChiefApi,
    liveHandle: String?,
    onOpenAgent: (String) -> Unit,
    steer: () -> Unit,
    open: AgentRunOpen?,
    openLink: (String) -> Unit,
    onFeedback: (FeedbackTarget) -> Unit,
) {
    val tokens = Chief.colors
    // Click callbacks are not suspending, so the stop and refresh handlers below launch their
    // suspend calls on this scope.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // The agent link is drawn only when the run names an agent. Tapping passes the handle as
        // given to onOpenAgent, and the minimum height keeps the tap target at Tokens.Size.target.
        run.agent?.let { handle ->
            Box(
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(
                        onClickLabel = "Opens $handle",
                        role = Role.Button,
                    ) { onOpenAgent(handle) },
                contentAlignment = Alignment.CenterStart,
            ) { ChiefText(handle, agentHandleType.at(15f), color = tokens.accentText) }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight with fill = false lets a long title shrink to make room for the outcome
            // pill, but never stretches a short title, so the pill stays right next to it.
            ChiefText(RunWords.title(run), ChiefType.title, tokens.text, Modifier.weight(1f, fill = false))
            // outcome is a pair; its first and second parts go to StatePill in that order.
            val outcome = AgentsWords.outcome(run)
            StatePill(outcome.first, outcome.second)
        }
        SelectionContainer {
            ChiefText(
                RunWords.started(run),
                ChiefType.body,
                color = tokens.textSecondary,
            )
        }
        // The actions are placed in this order: the open link, Discuss, Steer, Stop with its note,
        // and Refresh last.
        AgentsFlowRow {
            // Where the run can be opened: a web link says where it is, a chat link opens the chat.
            open?.let { openedAt ->
                if (openedAt.url != null) {
                    // A url takes precedence over chat ids. In that case only text is shown, not a
                    // button, and it names the machine when one is known: machine "mini" gives the
                    // suffix " on mini", and no machine appends nothing.
                    val machine = openedAt.machine
                    val where = if (machine == null) "" else " on $machine"
                    ChiefText(
                        "Open in ChatGPT$where",
                        ChiefType.small,
                        color = tokens.textSecondary,
                    )
                } else if (openedAt.conversationId != null && openedAt.messageId != null) {
                    // With no url, the chat button needs both the conversation id and the message
                    // id. If either is missing, nothing at all is drawn for the open entry.
                    ChiefButton(
                        {
                            openLink("chief://chat?conversation=${openedAt.conversationId}&message=${openedAt.messageId}")
                        },
                        ButtonKind.SECONDARY,
                        true,
                    ) { Text("Open chat") }
                }
            }

            // Discussing the run, offered only when the agent has a live handle.
            liveHandle?.let { handle ->
                ChiefButton(
                    {
                        // The run id goes through RunWords.uuid before becoming runIdIfNew. The
                        // title is "Run" plus seq, trimmed: seq 7 gives "Run 7", and a run with no
                        // seq gives just "Run".
                        onFeedback(
                            FeedbackTarget(
                                agent = handle,
                                runIdIfNew = RunWords.uuid(run.id),
                                title = "Run ${run.seq ?: ""}".trim(),
                            ),
                        )
                    },
                    ButtonKind.SECONDARY,
                    true,
                ) { Text("Discuss") }
            }
            if (run.isLive && run.state == "running") {
                // Only a running run under an @handle agent can be steered.
                run.agent?.takeIf { it.startsWith("@") }?.let {
                    // This button only sets showSteer in RunPageView; the text is sent from the
                    // sheet. The check uses run.agent rather than liveHandle. The busy key "steer"
                    // disables the button while a steer is in flight.
                    ChiefButton(
                        steer,
                        ButtonKind.SECONDARY,
                        true,
                        enabled = !page.busy.contains("steer"),
                    ) { Text("Steer…") }
                }
            }
            // Stop depends only on isOpen, not on isLive or the state string. So an open run can
            // be stopped even when it cannot be steered.
            if (run.isOpen) {
                // page.stop gets the agents model as well as the api. The busy key "stop" keeps
                // the button disabled until that call's work clears it.
                ChiefButton(
                    { scope.launch { page.stop(api, agentsModel) } },
                    ButtonKind.DANGER,
                    true,
                    enabled = !page.busy.contains("stop"),
                ) { Text("Stop run") }
                ChiefText(
                    "Stops now: nothing more goes out.",
                    ChiefType.small,
                    color = tokens.textSecondary,
                )
            }
            // Refresh is always shown and never disabled. It runs a RunHeroLoadAction for this
            // page rather than calling page.load directly.
            ChiefButton(
                { scope.launch { RunHeroLoadAction(page, api).perform() } },
                ButtonKind.QUIET,
                true,
            ) { Text("Refresh") }
        }
    }
}

/**
 * One effect row: what the run did, when, and an undo button while the effect has an inverse
 * and has not been undone yet. The outcome of an undo shows beneath the row.
 */
@Composable
internal fun EffectRow(
    effect: AgentEffect,
    page: RunPageModel,
    onUndo: () -> Unit,
) {
    val tokens = Chief.colors
    // page.undone maps effect ids to undo receipts. It holds nothing for an effect until an undo
    // has been tried on it, so receipt is null for untouched effects.
    val receipt = page.undone[effect.id]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                SelectionContainer {
                    ChiefText(effect.summary, ChiefType.ui, color = tokens.text)
                }
                // Underscores in the kind become spaces, so "file_created" reads "file created".
                // The time is joined after " · " only when at is set; otherwise the line is the
                // kind alone.
                val kind = effect.kind.replace("_", " ")
                ChiefText(
                    listOfNotNull(kind, effect.at?.let { AgentsWords.time(it) }).joinToString(" · "),
                    ChiefType.small,
                    color = tokens.textSecondary,
                )
            }
            // The Undo button stays while there is an undoId and no successful receipt, so a
            // failed undo (ok false) can be retried. After a success, neither the button nor the
            // "no inverse" label is drawn.
            if (effect.undoId != null && receipt?.ok != true) {
                // The busy key is "undo:" plus the effect id, so an undo in flight disables only
                // its own row's button.
                ChiefButton(
                    onUndo,
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !page.busy.contains("undo:${effect.id}"),
                ) { Text("Undo") }
            } else if (effect.undoId == null) {
                ChiefText("no inverse", ChiefType.small, color = tokens.textMuted)
            }
        }
        // Both outcomes show: a success note with a check, or a failure note with an alert, each
        // carrying the receipt's words.
        receipt?.let {
            AgentsNote(
                tone = if (it.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
                icon = PlaceIcon.of(if (it.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
                text = it.words,
            )
        }
    }
}

/**
 * The page for one agent run: its header, hero, where it runs, what it did, what it covers, its
 * effects with undo, what it produced, its report and what was observed. Opens the steer sheet
 * and the feedback sheet on request.
 */
@Composable
fun RunPageView(
    runId: String,
    model: AgentsModel,
    api: ChiefApi,
    backTitle: String,
    back: () -> Unit,
    onAgent: (String) -> Unit = {},
    openAgent: (String) -> Unit,
) {
    val tokens = Chief.colors
    // Keyed on the run id so a different run never reuses this one's model.
    val page = remember(runId) { RunPageModel(runId) }
    val scope = rememberCoroutineScope()

    // Local UI state for the two sheets, which are drawn at the end of this function, after the
    // main column.
    var showSteer by remember { mutableStateOf(false) }
    var feedback: FeedbackTarget? by remember { mutableStateOf<FeedbackTarget?>(null) }

    // While detail is null, the body shows either the failure note or the reading spinner instead
    // of the sections.
    val detail = page.detail
    // The card of the run's agent, when this device knows that agent.
    val runAgent = detail?.run?.agent
    // model.row looks up the run's agent by its handle. runForeman is null when the run names no
    // agent or the agents model has no row for it.
    val runForeman = runAgent?.let { model.row(it)?.agent }
    // Keyed on the agent id, so a run whose agent changes gets a fresh AgentPageModel. Without a
    // known agent there is none, and the feedback sheet cannot open.
    val foreman: AgentPageModel? = runForeman?.let { remember(it.id) { AgentPageModel(it.id) } }
    // observe starts only after load returns, because both calls run one after the other in the
    // same coroutine.
    LaunchedEffect(runId) {
        // Load the run once, then keep observing it.
        page.load(api)
        page.observe(api)
    }

    Column(Modifier.fillMaxSize().background(tokens.bg).statusBarsPadding()) {
        // The title falls back to "A run" and the subtitle is null until detail arrives.
        AgentPageHeader(
            title = detail?.run?.let(RunWords::title) ?: "A run",
            subtitle = detail?.run?.agent?.let { "A run of $it" },
            backTitle = backTitle,
            back = back,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = Tokens.Space.s4,
                    top = Tokens.Space.s4,
                    end = Tokens.Space.s4,
                    bottom = Tokens.Space.s8,
                ),
        ) {
            // Either model's notice: the page's own, else the agent page model's.
            val notice = page.notice ?: foreman?.notice
            // Dismiss clears both models' notices. Otherwise the fallback to the agent page's
            // notice would surface as soon as the page's own notice went away.
            notice?.let {
                AgentsNote(
                    tone = if (it.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
                    icon = PlaceIcon.of(if (it.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
                    text = it.words,
                    actionTitle = "Dismiss",
                    action = { page.dismissNotice(); foreman?.dismissNotice() },
                )
                // An empty box used only as a spacer of Tokens.Space.s5 under the notice.
                Box(Modifier.padding(bottom = Tokens.Space.s5))
            }

            val failure = page.failure
            if (detail != null) {
                // Only a live agent has a handle to steer or discuss through.
                val liveHandle = runForeman?.takeIf { it.isLive }?.handle
                // liveHandle gates only the Discuss buttons, here and in Produced. Steering is
                // gated on run.agent inside RunHero.
                RunHero(
                    run = detail.run,
                    page = page,
                    agentsModel = model,
                    api = api,
                    liveHandle = liveHandle,
                    onOpenAgent = openAgent,
                    steer = { showSteer = true },
                    open = detail.open,
                    openLink = onAgent,
                    onFeedback = { feedback = it },
                )
                RunSummary(detail)
                WhereItRuns(detail)
                Live(detail)
                Covers(detail)
                // Effects takes the page and api as well, because the effect list, its cursor and
                // the undo receipts live in the page model, not in detail.
                Effects(detail, page, api)
                Produced(
                    detail = detail,
                    liveHandle = liveHandle,
                    onFeedback = { feedback = it },
                )
                Report(detail)
                Filed(detail, api)
                Observed(detail)
            } else if (page.phase == AgentsPhase.FAILED && failure != null) {
                AgentsNote(
                    tone = AgentsNoteTone.BAD,
                    icon = PlaceIcon.of(ChiefIcon.ALERT),
                    text = failure.message,
                    actionTitle = "Try again",
                    action = { scope.launch { loadRunPage(page, api) } },
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = tokens.textMuted,
                        strokeWidth = 2.dp,
                    )
                    ChiefText("Reading this run…", ChiefType.small, color = tokens.textSecondary)
                }
            }
        }
    }

    if (showSteer) {
        // The text sent to the running run as a steer.
        val withHandle = detail?.run?.seq?.let { seq -> "Steer run $seq" } ?: "Steer run"
        // The prompt becomes "To @x's running run. …" for agent @x, or "To its agent's running
        // run. …" when the run names no agent.
        val title = detail?.run?.agent?.let { "To $it" } ?: "To its agent"
        // The sheet starts empty with a limit of 16000. Sending launches steerRunPage with the
        // typed text, and the sheet's own dismiss callback clears showSteer.
        AgentTextSheet(
            title = withHandle.trim(),
            prompt = "$title's running run. It reads this between steps.",
            initial = "",
            limit = 16000,
            actionTitle = "Send steer",
            dismiss = { showSteer = false },
            perform = { text -> scope.launch { steerRunPage(page, text, api) } },
        )
    }

    // Feedback opens the agent's own feedback sheet, once the agent's card and model are known.
    feedback?.let { target ->
        val agentData = runForeman
        val agentModel = foreman
        // If either value is missing, nothing is drawn but feedback stays set. Only the sheet's
        // dismiss clears it, so the sheet appears later if the agent becomes known.
        if (agentData != null && agentModel != null) {
            FeedbackSheet(
                target = target,
                model = model,
                page = agentModel,
                api = api,
                agent = agentData,
                feedback = null,
                dismiss = { feedback = null },
            )
        }
    }
}

/** Where the agent runs, and what computer use says about it when there is any. */
@Composable
internal fun WhereItRuns(detail: AgentRunDetail) {
    val tokens = Chief.colors
    AgentSection("Where it runs") {
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // The server's placement words, else the machine, else a general line.
            ChiefText(
                detail.run.placementSaid
                    ?: detail.run.machine?.let { "On $it." }
                    ?: "On a computer of yours that is online.",
                ChiefType.body,
                color = tokens.text,
            )
            // The computer-use line is added under the placement text only when detail carries it.
            detail.computerUse?.let { computer ->
                ChiefText(
                    computer.words,
                    ChiefType.small,
                    color = tokens.textSecondary,
                )
            }
        }
    }
}

/** What the run is doing or did: its log when there is one, else its live event stream. */
@Composable
internal fun Live(detail: AgentRunDetail) {
    val tokens = Chief.colors
    // The section title follows isOpen: "What it's doing" for an open run, "What it did" for a
    // finished one.
    AgentSection(if (detail.run.isOpen) "What it's doing" else "What it did") {
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // A log takes precedence: when one exists, the live event stream and its dropped count
            // are not shown at all.
            detail.log?.let { log ->
                if (log.saysAnything) {
                    RunLogView(log, LogForm.PAGE)
                } else {
                    ChiefText(
                        if (detail.run.isOpen) "Nothing to show yet." else "It showed nothing while it ran.",
                        ChiefType.small,
                        color = tokens.textSecondary,
                    )
                }
                // The ending line sits beneath the log.
                if (!detail.run.isOpen) {
                    ChiefText(RunWords.ended(detail.run), ChiefType.ui, color = tokens.text)
                }
            } ?: detail.live.let { live ->
                if (live.dropped > 0) {
                    ChiefText(
                        "${live.dropped} earlier ${if (live.dropped == 1) "update is" else "updates are"} not shown.",
                        ChiefType.small,
                        color = tokens.textSecondary,
                    )
                }
                // The empty case does not return. forEach below then draws nothing, and the ended
                // line still follows for a closed run.
                if (live.events.isEmpty()) {
                    ChiefText(
                        if (detail.run.isOpen) "Nothing to show yet." else "It showed nothing while it ran.",
                        ChiefType.small,
                        color = tokens.textSecondary,
                    )
                }
                live.events.forEach { event ->
                    // Assistant text is markdown; other lines are plain status.
                    if (event.assistant) {
                        ChatMarkdown(event.text)
                    } else {
                        ChiefText(event.text, ChiefType.small, color = tokens.textSecondary)
                    }
                }
                // Both branches end a closed run with RunWords.ended; an open run has no ending
                // line.
                if (!detail.run.isOpen) {
                    ChiefText(RunWords.ended(detail.run), ChiefType.ui, color = tokens.text)
                }
            }
        }
    }
}

/** What the run covers: its occurrences and their states, or its coverage words when there are none. */
@Composable
internal fun Covers(detail: AgentRunDetail) {
    val tokens = Chief.colors
    AgentSection("What it covers") {
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // The coverage words stand in only when there are no occurrences. If RunWords.coverage
            // gives null, a generic line is used instead.
            if (detail.occurrences.isEmpty()) {
                ChiefText(
                    RunWords.coverage(detail.run) ?: "Nothing recorded yet.",
                    ChiefType.small,
                    color = tokens.textSecondary,
                )
            }
            detail.occurrences.forEach { occurrence ->
                Row(
                    modifier = Modifier.semantics(true) {},
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    verticalAlignment = Alignment.Top,
                ) {
                    ChiefText(
                        RunWords.describe(occurrence),
                        ChiefType.ui,
                        color = tokens.text,
                        modifier = Modifier.weight(1f),
                    )
                    ChiefText(
                        RunWords.state(occurrence),
                        ChiefType.small,
                        color = if (occurrence.state == "disposed") tokens.success else tokens.textSecondary,
                    )
                }
            }
        }
    }
}

/** This run's effects, each with its undo, and a button to load more while there are more. */
@Composable
internal fun Effects(
    detail: AgentRunDetail,
    page: RunPageModel,
    api: ChiefApi,
) {
    val tokens = Chief.colors
    val scope = rememberCoroutineScope()
    // The title drops "so far" once the run is no longer live.
    AgentSection(if (detail.run.isLive) "Effects so far · each with undo" else "Effects · each with undo") {
        Column(modifier = Modifier.fillMaxWidth().chiefCard(tokens)) {
            // This reads page.effects, not detail. The list is filled and extended through the
            // page model, so it can grow with moreEffects without a new detail.
            if (page.effects.isEmpty()) {
                ChiefText(
                    "No external effects recorded.",
                    ChiefType.small,
                    color = tokens.textSecondary,
                    modifier = Modifier.padding(Tokens.Space.s4),
                )
            }
            // A hairline goes before every row except the first, so n effects get n − 1 dividers.
            page.effects.forEachIndexed { index, effect ->
                if (index > 0) {
                    Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(tokens.line))
                }
                // Each row's undo builds its own RunPageUndoEffect for that effect and runs it on
                // this section's scope.
                EffectRow(effect, page, onUndo = { scope.launch { RunPageUndoEffect(page, effect, api).perform() } })
            }
            // More effects are waiting behind the cursor.
            if (page.effectsCursor != null) {
                // moreEffects is disabled under the busy key "effects" while a page of effects is
                // loading.
                ChiefButton(
                    { scope.launch { page.moreEffects(api) } },
                    ButtonKind.QUIET,
                    true,
                    enabled = !page.busy.contains("effects"),
                    modifier = Modifier.padding(horizontal = Tokens.Space.s3),
                ) { Text("load more effects") }
            }
        }
    }
}

/**
 * What the run put in front of the reader: its items, each open to feedback when the agent has
 * a live handle, and how many questions it asked. Draws nothing when there is neither.
 */
@Composable
internal fun Produced(detail: AgentRunDetail, liveHandle: String?, onFeedback: (FeedbackTarget) -> Unit) {
    // Returns before reading the theme, so a run with no items and no questions adds no section
    // and no spacing.
    if (detail.items.isEmpty() && detail.questions == 0) return
    val tokens = Chief.colors
    AgentSection("What it put in front of you") {
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            detail.items.forEach { item ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Titles are capped at two lines so the Discuss button keeps its place at the
                    // end of the row.
                    ChiefText(item.title, ChiefType.ui, color = tokens.text, modifier = Modifier.weight(1f), maxLines = 2)
                    liveHandle?.let {
                        ChiefButton(
                            {
                                // Unlike the hero's Discuss, this target also carries the item id
                                // through RunWords.uuid and uses the item's title.
                                onFeedback(
                                    FeedbackTarget(
                                        agent = it,
                                        runIdIfNew = RunWords.uuid(detail.run.id),
                                        itemIdIfNew = RunWords.uuid(item.id),
                                        title = item.title,
                                    ),
                                )
                            },
                            ButtonKind.QUIET,
                            true,
                        ) { Text("Discuss") }
                    }
                }
            }
            if (detail.questions > 0) {
                // Picks singular or plural: 1 gives "1 question asked", 2 gives "2 questions
                // asked".
                ChiefText(
                    "${detail.questions} question${if (detail.questions == 1) "" else "s"} asked",
                    ChiefType.small,
                    color = tokens.textSecondary,
                )
            }
        }
    }
}

/** The run's report when it has one, else the run's own summary text, else nothing. */
@Composable
internal fun Report(detail: AgentRunDetail) {
    val tokens = Chief.colors
    val report = detail.report
    val summary = detail.run.summary
    // A report wins even when its markdown is null; then an empty string is rendered in the card.
    // This fallback reads run.summary, a different field from detail.runSummary, which RunSummary
    // shows.
    if (report != null) {
        AgentSection("Report") {
            SelectionContainer {
                Box(Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4)) {
                    ChatMarkdown(report.markdown.orEmpty())
                }
            }
        }
    } else if (summary != null) {
        AgentSection("Report") {
            ChiefText(
                summary,
                ChiefType.body,
                color = tokens.text,
                modifier = Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4),
            )
        }
    }
}

/**
 * The run's own summary ([AgentRunDetail.runSummary]), selectable. Draws nothing for a run that
 * has none.
 */
@Composable
internal fun RunSummary(detail: AgentRunDetail) {
    val tokens = Chief.colors
    // The elvis return skips the whole section when there is no summary.
    val summary = detail.runSummary ?: return
    AgentSection("Summary") {
        SelectionContainer {
            Box(Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4)) {
                ChatMarkdown(summary)
            }
        }
    }
}

/**
 * What the run filed without showing the reader. Absent when nothing was filed or when the run
 * id is not a UUID.
 */
@Composable
internal fun Filed(detail: AgentRunDetail, api: ChiefApi) {
    val tokens = Chief.colors
    // Only a run id that is a UUID names the filed rows.
    val cycle = detail.run.id.lowercase().takeIf { AgentsPlaceApi.isUuid(it) }
    if (detail.filed.isEmpty() || cycle == null) return
    // The title counts every filed row, e.g. three rows give "Filed without showing you (3)".
    AgentSection("Filed without showing you (${detail.filed.size})") {
        Column(Modifier.fillMaxWidth().chiefCard(tokens).padding(Tokens.Space.s4)) {
            FiledRows(cycle, detail.filed, api)
        }
    }
}

/** What was observed about the run, and its lease when it has one. */
@Composable
internal fun Observed(detail: AgentRunDetail) {
    val tokens = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // The title follows isOpen: "Live" for an open run, "Observed" otherwise.
    AgentSection(if (detail.run.isOpen) "Live" else "Observed") {
        // Selectable: these are handles and ids a reader wants to copy out.
        SelectionContainer {
            Column(
                modifier = Modifier.fillMaxWidth().background(tokens.bg, shape).padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // Only the run id goes in the tinted box.
                ChiefText(detail.run.id, ChiefType.small, color = tokens.textSecondary)
            }
        }
        // The lease sits outside the tinted box in its own selection container, and is drawn only
        // when RunWords.lease gives text.
        RunWords.lease(detail.run)?.let { lease ->
            SelectionContainer {
                ChiefText(lease, ChiefType.small, color = tokens.textSecondary)
            }
        }
    }
}
