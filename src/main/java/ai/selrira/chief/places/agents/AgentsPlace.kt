package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.SystemSetup
import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.RowFix
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.RowUnder
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellCounts
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.FootLink
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.PageFoot
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.UndoSnackbar
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import androidx.compose.runtime.key
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import androidx.compose.foundation.layout.ColumnScope
import ai.selrira.chief.client.places.StatusWords
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextDecoration
import ai.selrira.chief.theme.chiefCard
import androidx.compose.material3.CircularProgressIndicator
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ManageLink
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ai.selrira.chief.client.places.StatusTone
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsAttention
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.UndoSecond
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.launch
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton

// Lists, under a computer's row, a row for each system setup that belongs to
// that computer.
@Composable
fun ComputerWithSetups(view: ComputerView, chief: YourChief?, model: AgentsModel) {
    val c = Chief.colors
    // Decides by device id whether a setup sits on this computer.
    val belongsHere = remember(view) { { deviceId: String? -> deviceId == view.deviceId } }
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        ComputerRow(view, chief, model)
        // Only setups whose device id matches this computer are listed; with none, the computer
        // row stands alone.
        model.systemSetups.filter { belongsHere(it.deviceId) }.forEach { setup: SystemSetup ->
            val finishSetup = remember(model, setup) { { model.openSetup(setup) } }
            // A hairline goes above every setup row, including the first, inset by 14.dp +
            // RowUnder so it starts at the indented rows rather than at the edge.
            Box(Modifier.fillMaxWidth()
                .padding(start = 14.dp + RowUnder)
                .height(Tokens.Border.hairline).background(c.line))
            // Tapping the row and tapping its "Finish setup" button both open the same setup.
            PageRow(
                title = ComputersWords.foundHere(setup.systemName),
                onClick = finishSetup,
                fix = RowFix("Not connected yet", "Finish setup",
                    perform = finishSetup),
            )
        }
    }
}

@Composable
fun AgentsList(
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val openPlace = LocalOpenPlace.current
    // Pause-all asks first: this toggles the confirming dialog.
    val pauseAsking = remember { mutableStateOf(false) }

    val overview = model.overview
    // The add button steps down to secondary when an agent is waiting, here or in another place.
    val anyWaiting = (overview != null && AgentsCards.waitsOnYou(overview)) || LocalShellCounts.current.waiting > 0
    val authorId = if (anyWaiting) ButtonKind.SECONDARY else ButtonKind.PRIMARY
    val header =
        PlaceAction(
            title = "Add",
            icon = ChiefIcon.PLUS,
            kind = authorId,
            perform = { addAgent(model) },
        )
    // Whether the agents have been read; handed to the pause and resume links.
    val resumableAll = model.phase == AgentsPhase.LOADED
    // The overview's flag wins whenever an overview exists. Only without one does the fleet state
    // decide, and a missing fleet counts as not paused, so "Pause all" shows.
    val pausedFleet = overview?.pausedAll ?: (model.fleet?.paused == true)
    val linksNav =
        listOf(
            FootLink("Session history ›") { openSessionHistory(openPlace) },
            FootLink("Messages ›") { openMessages(openPlace) },
            if (pausedFleet) {
                FootLink("Resume all") { resumeAll(resumableAll, scope, model, api) }
            } else {
                // Pause all only raises the confirming dialog. Resume all, above, acts at once
                // with no question asked.
                FootLink("Pause all") { pauseAll(resumableAll, pauseAsking) }
            },
        )
    val menu =
        listOf(
            PlaceAction("Agent settings") { openAgentSettings(model) },
        )

    // The place owns its own scroll: a root Box, status bar padding and a vertically
    // scrolling, start-aligned column.
    Box(
        modifier = Modifier.fillMaxSize().background(colors.bg),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header sits outside the padded column, never inset.
            PlaceHeader(place = Place.AGENTS, action = header, more = menu)
            ManageColumn(modifier = Modifier.padding(start = Space.s4, end = Space.s4, bottom = Space.s9)) {
                // The notice banner comes first, whatever the phase.
                AgentsNotice(model)
                when (model.phase) {
                    // IDLE is grouped with LOADING so the page shows the reading line instead of
                    // blank space before the first load starts.
                    AgentsPhase.IDLE, AgentsPhase.LOADING -> {
                        AgentsReading("Reading your agents…")
                    }
                    AgentsPhase.FAILED -> {
                        // A failure with no message falls back to the generic text. Try again
                        // reruns loadAgents in this composable's scope.
                        FailedNote(
                            model.failure?.message ?: "Chief couldn't read your agents.",
                            "Try again",
                            onRecovery = { load(scope, model, api) },
                        )
                    }
                    AgentsPhase.LOADED -> {
                        // A loaded model can still lack an overview. That case renders OlderServer
                        // in place of the sections and the partial note.
                        if (overview == null) {
                            OlderServer(model)
                        } else {
                            if (model.partial != null) {
                                // The partial note sits above the sections, not in place of them.
                                // A null message leaves only the fixed sentence.
                                AgentsNote(
                                    tone = AgentsNoteTone.QUIET,
                                    icon = PlaceIcon.of(ChiefIcon.INFO),
                                    text = "Some of what your agents are doing couldn't be read. ${model.partial?.message.orEmpty()}",
                                )
                            }
                            Sections(overview, model, api, links)
                        }
                    }
                }
                // The foot links always show, whatever the phase.
                PageFoot(links = linksNav)
            }
        }
        // Undo snackbar for held actions, at the bottom of the place.
        UndoSnackbar(holds = model.holds, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The dialog is composed after the Box, outside the scrolling column, so scrolling never moves
    // it. It stays up only while pauseAsking is true.
    if (pauseAsking.value) {
        PauseAllDialog(
            dismiss = { dismissPauseDialog(pauseAsking) },
            onChoose = { revisit -> confirmPauseAll(scope, model, api, revisit) },
        )
    }
}

/** "Add" opens New agent, filed to no space. */
private fun addAgent(model: AgentsModel) = model.addJob(null)

private fun openSessionHistory(openPlace: (Place) -> Unit) = openPlace(Place.SESSIONS)

private fun openMessages(openPlace: (Place) -> Unit) = openPlace(Place.MESSAGES)

/** Resume all acts at once, once the agents have been read. */
private fun resumeAll(resumable: Boolean, scope: CoroutineScope, model: AgentsModel, api: ChiefApi) {
    if (resumable) resumeAll(scope, model, api)
}

/** Pause all asks how long first, once the agents have been read. */
private fun pauseAll(resumable: Boolean, asking: MutableState<Boolean>) {
    if (resumable) asking.value = true
}

private fun openAgentSettings(model: AgentsModel) = model.push(AgentsRoute.Settings)

private fun dismissPauseDialog(asking: MutableState<Boolean>) {
    asking.value = false
}

private fun confirmPauseAll(scope: CoroutineScope, model: AgentsModel, api: ChiefApi, until: Instant?) =
    pauseAll(scope, model, api, until)

/**
 * The Agents place, showing whichever part is selected, with that part's page stack on top.
 *
 * @param api The connected client, used to load each part and to open its pages.
 * @param part Which part of the place to show.
 * @param links Callbacks that jump into other places.
 */
@Composable
fun AgentsPlace(
    model: AgentsModel,
    api: ChiefApi,
    part: AgentsPart,
    links: AgentsLinks,
) {
    val chief = Chief.colors
    // Mark the part as on screen before anything renders.
    model.enter(part)

    // Sessions hands off to its own directory place wholesale, so the agent list and the page
    // stack below are never its concern.
    if (part == AgentsPart.SESSIONS) {
        // Take the handed-over machine once, then clear it on the model so it is not reused.
        val machine = remember { model.sessionsMachine }
        // The effect runs only after this composition is applied, so the remember above has
        // already captured the machine; later recompositions read the remembered value, not the
        // cleared field.
        LaunchedEffect(Unit) { model.sessionsMachine = null }
        Box(
            Modifier
                .fillMaxSize()
                .background(chief.bg)
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            SessionDirectoryPlace(api, links.openSession, machine)
        }
        return
    }
    // Messages hands off the same way Sessions does.
    if (part == AgentsPart.MESSAGES) {
        MessagesPlace(api)
        return
    }
    // Re-fetch when the server changes, then open whatever is pending.
    val server = api.server
    // Keyed on the server, so switching servers restarts this effect; openPending is called only
    // after load returns.
    LaunchedEffect(server) {
        model.load(api)
        model.openPending()
    }

    val row = model.chosen
    // Checks run in a fixed order: an open run wins over a chosen agent, which wins over the page
    // stack, and each branch returns so only one view is shown.
    model.openRun?.let { runId ->
        // The run page is titled with its agent's handle, or "Agents" when there is none.
        val title = if (row != null) model.row(row)?.agent?.handle ?: "Agents" else "Agents"
        BackHandler { onRunBackPressed(model) }
        // Keyed on the run id, so opening a different run discards the previous run page's
        // remembered state.
        key(runId) {
            RunPageView(
                runId,
                model,
                api = api,
                backTitle = title,
                back = { onRunClose(model) },
                onAgent = links.openLink,
                openAgent = { slug -> onRunLinkSelected(model, slug) },
            )
        }
        return
    }

    // An agent page takes the list's place, so it claims the system back like the run above.
    if (row != null) {
        // Registered for both the agent page and the revoked card, so back always goes through the
        // model here.
        BackHandler { onAgentBackPressed(model) }
        val chosen = model.row(row)
        when {
            // An assistant opens no page of its own; it is opened through the model instead,
            // keyed on its id.
            chosen?.agent?.agentKind == AgentKind.ASSISTANT -> {
                val servingId = chosen.id
                // Keyed on the id so openAgent is called once per assistant, not on every
                // recomposition; this branch draws nothing itself.
                LaunchedEffect(servingId) { model.openAgent(chosen.id) }
            }
            // The agent's page holds its forgets on the model's holds too: their Undo shows over it.
            chosen != null -> Box {
                key(chosen.id) {
                    AgentPageView(
                        chosen,
                        model,
                        api,
                        onOpenPulse = links.openConversation,
                        onOpenConversation = { id -> onConversationOpened(model, id) },
                        onOpenLink = links.openLink,
                        onOpenCapability = links.openCap,
                        onOpenActivity = links.openActivity,
                        onOpenSpace = links.openSpace,
                        onClose = { onAgentPageClose(model) },
                    )
                }
                UndoSnackbar(model.holds, Modifier.align(Alignment.BottomCenter))
            }
            // The agent no longer exists, so show a card instead of its page.
            else ->
                NotHerePage(
                    "This agent was revoked or retired. Your other agents are in the list.",
                    back = { onRevokedDismiss(model) },
                )
        }
        return
    }

    // Only the top of the stack is shown; an empty stack falls back to the list for the current
    // part.
    val page = model.pages.lastOrNull()
    if (page == null) {
        // Computers has its own list; every other part shares the agents list.
        if (part == AgentsPart.COMPUTERS) {
            ComputersList(model, api)
        } else {
            AgentsList(model, api, links)
        }
        return
    }

    // Every page below answers the system back the same way.
    BackHandler(onBack = { onRouteBackPressed(model) })
    // Keyed on the route, so moving to another route drops the previous page's remembered state.
    key(page) {
        when (page) {
            AgentsRoute.Add -> AddPage(model, api, links)
            is AgentsRoute.Where ->
                WhereAgentsRunPage(model, api, page, links)
            is AgentsRoute.AddApp -> AddAppPage(model, api, page.tab)
            is AgentsRoute.AddJob -> NewAgentPage(model, api, page.space)
            is AgentsRoute.SetupReview ->
                AgentSetupReviewPage(model, api, links, page.draftId)
            is AgentsRoute.AddSystem -> AddSystemPage(model, api, page.system, page.tab)
            is AgentsRoute.SystemJoin -> SystemJoinPage(model, api, page.keyId)
            is AgentsRoute.SystemDone ->
                SystemDonePage(model, page.keyId)
            is AgentsRoute.SystemConnect ->
                SystemConnectPage(model, api, page.keyId, page.agent)
            is AgentsRoute.Computer ->
                ComputerPage(
                    page.deviceId,
                    model,
                    api,
                    links = links,
                    title = part.place.title,
                )
            is AgentsRoute.App ->
                AppPage(page.ref, model, api, links = links)
            AgentsRoute.ChiefChange ->
                ChiefChangePage(model, api, openConversation = links.openConversation)
            AgentsRoute.Settings -> AgentsSettingsPage(model, api, links)
        }
    }
}

/** Back from a run: the page under it (the agent's, or the list) shows again. */
private fun onRunBackPressed(model: AgentsModel) = model.closeRun()

private fun onRunClose(model: AgentsModel) = model.closeRun()

/** A run's link to its agent: the run closes and that agent opens. */
private fun onRunLinkSelected(model: AgentsModel, agent: String) {
    model.closeRun()
    model.open(agent)
}

/** Back from an agent's page: the list shows again. */
private fun onAgentBackPressed(model: AgentsModel) = model.closeAgent()

private fun onAgentPageClose(model: AgentsModel) = model.closeAgent()

private fun onRevokedDismiss(model: AgentsModel) = model.closeAgent()

/** A run opened from an agent's page shows over it; back returns to the page. */
private fun onConversationOpened(model: AgentsModel, runId: String) = model.showRun(runId)

private fun onRouteBackPressed(model: AgentsModel) = model.pop()

// The computers page: header with the add action, then notices, the visible and quiet
// computer sections and the cloud fallback. Computers held for undo are left out.
@Composable
fun ComputersList(model: AgentsModel, api: ChiefApi) {
    val scope = rememberCoroutineScope()
    val overview = model.overview
    // Remembered per model so the header action and the empty panel share one stable lambda across
    // recompositions.
    val add = remember(model) { { model.requestPairing() } }
    // Computers held for undo are dropped here rather than at the rows, so sections and the empty
    // check agree. A null overview gives an empty list.
    val computers = overview?.computers
        ?.filter { !model.holds.hides(it.deviceId) }
        ?: emptyList()
    val quiet = overview?.quietComputers
        ?.filter { !model.holds.hides(it.deviceId) }
        ?: emptyList()
    // The empty panel needs a finished load with an overview. Otherwise it would flash during
    // loading or sit beside the upgrade note. It counts the filtered lists, so a page whose
    // computers are all held for undo reads as empty.
    val none = model.phase == AgentsPhase.LOADED && overview != null &&
        computers.isEmpty() && quiet.isEmpty()

    Box(modifier = Modifier.fillMaxSize().background(Chief.colors.bg)) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PlaceHeader(place = Place.COMPUTERS, action = PlaceAction("Add", ChiefIcon.PLUS, ButtonKind.PRIMARY, add))
            ManageColumn(
                Modifier.padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s9),
            ) {
                AgentsNotice(model)
                when (model.phase) {
                    AgentsPhase.IDLE, AgentsPhase.LOADING ->
                        AgentsReading("Reading your computers…")
                    AgentsPhase.FAILED ->
                        FailedNote(
                            model.failure?.message ?: "Chief couldn't read your computers.",
                            "Try again",
                            onRecovery = remember(scope, model, api) { { load(scope, model, api) } },
                        )
                    // The load finished but carried no overview, so only the upgrade note shows,
                    // with no sections.
                    AgentsPhase.LOADED -> if (overview == null) {
                        AgentsNote(
                            tone = AgentsNoteTone.QUIET,
                            icon = PlaceIcon.of(ChiefIcon.INFO),
                            text = "This page needs a newer Chief.",
                        )
                    } else {
                        // Every gap shows as a warning ahead of the sections, even when computers
                        // are listed.
                        overview.gaps.forEach { gap ->
                            AgentsNote(tone = AgentsNoteTone.WARN, icon = PlaceIcon.of(ChiefIcon.ALERT), text = gap)
                        }
                        if (none) {
                            val empty = Place.COMPUTERS.empty
                            ManageEmptyPanel(empty.title, empty.message, actions = { emptyComputersContent(add) })
                        }
                        if (computers.isNotEmpty()) {
                            ManageSection(title = "Your computers") {
                                computerRows(computers, overview, model)
                            }
                        }
                        overview.yourChief?.let { chief ->
                            ManageSection(title = "Cloud fallback") { cloudFallbackRows(chief, model) }
                        }
                        if (quiet.isNotEmpty()) {
                            ManageSection(title = "Not seen lately") {
                                quietComputerRows(quiet, overview, model)
                            }
                        }
                        GatewaysWithoutChief(model)
                    }
                }
            }
        }
        // The snackbar sits in the Box, outside the scrolling Column, so it stays pinned to the
        // bottom while the list scrolls.
        UndoSnackbar(model.holds, Modifier.align(Alignment.BottomCenter))
    }
}

/** The empty panel's one action: add a computer or a server. */
@Composable
private fun emptyComputersContent(add: () -> Unit) {
    ChiefButton(add, ButtonKind.PRIMARY, content = AddComputerLabel)
}

@Composable
private fun ColumnScope.computerRows(computers: List<ComputerView>, overview: AgentsOverview, model: AgentsModel) =
    ComputersListSection(computers, overview, model)(this)

@Composable
private fun ColumnScope.quietComputerRows(quiet: List<ComputerView>, overview: AgentsOverview, model: AgentsModel) =
    QuietComputersSection(quiet, overview, model)(this)

/** The cloud, in a list of its own under the computers. */
@Composable
private fun cloudFallbackRows(chief: YourChief, model: AgentsModel) {
    ManageList(listOf(chief)) { CloudFallbackRow(it, model) }
}

/** Page scaffold: back arrow plus title; optional subtitle and status pill. */
@Composable
internal fun AgentPageHeader(
    title: String,
    subtitle: String?,
    backTitle: String,
    status: StatusWords? = null,
    back: () -> Unit,
) {
    // The header needs both a title and a label for the back button.
    pre(title.isNotEmpty() && backTitle.isNotEmpty()) { "agent page header needs a title and a back label" }
    val c = Chief.colors

    // Start padding is smaller than end padding because the back box already leaves space around
    // its centered icon.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = Tokens.Space.s1, end = Tokens.Space.s4)
            .padding(vertical = Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole target-sized box takes the tap, not just the icon, so the back label is set
        // here where the tap lands.
        Box(
            Modifier
                .size(Tokens.Size.target)
                .clickable(role = Role.Button, onClick = back)
                .semantics { contentDescription = backTitle },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(
                icon = ChiefIcon.BACK,
                tint = c.textSecondary,
            )
        }
        // The weight gives the text all the width that the back box and pill leave, which keeps
        // the pill at the end and lets long titles wrap to two lines.
        Column(
            Modifier
                .weight(1f)
                .padding(start = Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, style = ChiefType.heading.at(19f), color = c.text, maxLines = 2)
            // spacedBy only adds space between children, so a title with no subtitle gets no extra
            // gap.
            if (subtitle != null) {
                ChiefText(subtitle, style = ChiefType.small, color = c.textSecondary, maxLines = 2)
            }
        }
        if (status != null) StatusPill(status = status)
    }
}

/** Tappable agent link: accent colored and underlined. */
@Composable
internal fun AgentsLink(
    words: String,
    modifier: Modifier = Modifier,
    open: () -> Unit,
) {
    pre(words.isNotEmpty()) { "agent link needs a name to reach" }
    val c = Chief.colors

    // The minimum height gives a one-line link a full touch target while the text stays vertically
    // centered.
    Box(
        modifier
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = open),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            words,
            color = c.accentText,
            style = ChiefType.small.text,
            textDecoration = TextDecoration.Underline,
        )
    }
}

/** Full-screen sub-page: status-bar padding, header, then the scrollable column content. */
@Composable
fun AgentsSubPage(
    title: String,
    subtitle: String? = null,
    backLabel: String = "Agents",
    words: StatusWords? = null,
    back: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Chief.colors
    // Background comes before statusBarsPadding, so the page colour also fills behind the status
    // bar while the header starts below it.
    Column(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AgentPageHeader(title, subtitle, backLabel, words, back)
        // weight(1f) gives this column only the height left below the header, so the scroll has a
        // bounded viewport and the header stays put while the content scrolls.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s8),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/** Quiet loading row: a small spinner beside the given words. */
@Composable
fun AgentsReading(words: String) {
    // An empty label is rejected, so the spinner never shows alone.
    pre(words.length > 0) { "reading words must not be empty" }
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth().padding(vertical = Space.s6),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = colors.textMuted, strokeWidth = 2.dp)
        ChiefText(words, ChiefType.small, colors.textSecondary)
    }
}

/** Full-width card laying its content out as a padded column. */
@Composable
fun AgentsCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = Chief.colors
    // Padding follows chiefCard, so it insets the content inside the card surface rather than
    // spacing the card from its neighbours.
    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

// ---------------------------------------------------------------------------
// Sections
// ---------------------------------------------------------------------------

/**
 * Connected apps & tools: connected rows inline, apps not seen recently folded behind a count,
 * Connect at the right. Phones are kept out of the app list — a slim "Devices ›" summary points
 * at the Devices Place instead.
 */
@Composable
fun AppsSection(
    overview: AgentsOverview,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    scope: CoroutineScope,
) {
    val colors = Chief.colors
    // The fold starts collapsed, and the fold row's callback flips this flag.
    val showNotSeen = remember { mutableStateOf(false) }

    // Devices are read for the Devices-Place summary only — never interleaved with apps.
    val phones = (overview.apps + overview.notSeen).filter { it.kind == RowKind.PHONE }.distinctBy { it.ref }
    // Phones and rows the model holds back stay out of the app list.
    val apps = overview.apps.filter { it.kind != RowKind.PHONE && !model.holds.hides(it.ref) }
    // Uses the same filter as the connected list, so the fold count always equals the rows it
    // expands to.
    val notSeenApps = overview.notSeen.filter { it.kind != RowKind.PHONE && !model.holds.hides(it.ref) }

    // Order is fixed: connected rows, then the fold marker, then the not-seen rows only while
    // expanded. With 3 apps and 2 not seen, that is 4 items collapsed and 6 expanded.
    val items = buildList {
        apps.forEach { add(AppItem.Row(it)) }
        // The fold shows whenever anything is not seen, even while collapsed, and counts only the
        // filtered rows it would reveal.
        if (notSeenApps.isNotEmpty()) add(AppItem.Fold(notSeenApps.size))
        if (showNotSeen.value) notSeenApps.forEach { add(AppItem.Row(it, notSeen = true)) }
    }
    // With no apps at all, the whole section, including "+ Connect", is left out; the devices
    // summary below can still show.
    if (items.isNotEmpty()) {
        ManageSection(
            title = "Connected apps & tools",
            actions = {
                ManageLink("+ Connect", onClick = { model.push(AgentsRoute.AddApp()) })
            },
        ) {
            ManageList(items, itemKey = { it.key }) { item ->
                AppItemContent(item, model, api, links, scope, showNotSeen)
            }
        }
    }
    // The slim Devices summary: names the devices, hands off to the Devices Place.
    if (phones.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // The weight lets the names take the leftover width, keeping the Devices link at the
            // right edge.
            ChiefText(
                AgentsListWords.devices(phones.map { it.name }),
                ChiefType.small,
                colors.textSecondary,
                Modifier.weight(1f),
            )
            ManageLink("Devices ›", onClick = { openDevicesSettings(links) })
        }
    }
}

@Composable
fun NotHerePage(
    words: String,
    back: () -> Unit,
) {
    // An empty message is rejected, because it is the only text telling the user what went
    // missing.
    pre(words.isNotEmpty()) { "message names the missing agent" }
    val colors = Chief.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        AgentPageHeader("Agents", null, onBack = back)
        Column(
            modifier = Modifier.padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.Top,
        ) {
            EmptyState(
                icon = ChiefIcon.AGENT,
                title = "Not here anymore",
                message = words,
            )
        }
    }
}

/**
 * One computer as a row. The route always gets the device id lowercased, whatever case the view
 * holds.
 */
@Composable
internal fun ComputerRow(view: ComputerView, chief: YourChief?, model: AgentsModel) {
    val status = ChiefStatus.computer(view.status.words)
    // Only an online computer can count as one of this Chief's own computers.
    val here = status == ChiefStatus.ONLINE && chief?.computers?.any {
        // Device ids are matched ignoring case, so ids that differ only in letter case still mark
        // the computer as one of this Chief's own.
        it.deviceId.equals(view.deviceId, ignoreCase = true)
    } == true
    PageRow(
        title = view.title,
        subtitle = AgentsCards.computerListLine(view, status, here),
        status = status,
        leading = { RowGlyph(ChiefIcon.COMPUTER) },
        onClick = {
            val deviceId = view.deviceId.lowercase()
            model.push(AgentsRoute.Computer(deviceId))
        },
    )
}

/**
 * The cloud as one row, shaped like a computer's. Tapping it opens the Chief
 * change screen.
 */
@Composable
internal fun CloudFallbackRow(chief: YourChief, model: AgentsModel) {
    val cloud = chief.cloudFallback
    // Without a status from the cloud: standby while computers exist, else the Chief's own.
    val status = cloud?.status
        ?: if (chief.computers.isNotEmpty()) StatusWords("Standby", StatusTone.QUIET) else chief.status
    // The description falls back to whenOff, then to fixed text when whenOff is empty.
    PageRow(
        title = "Chief in the cloud",
        subtitle = cloud?.line
            ?: chief.whenOff.ifEmpty { "Takes over automatically when your computers are offline" },
        leading = { RowGlyph(ChiefIcon.CLOUD) },
        action = {
            StatusPill(status)
        },
        onClick = { model.push(AgentsRoute.ChiefChange) },
    )
}

/** Shown when the server is too old for this page: a note, a link to Your
 *  Chief, and the agents as the server lists them. */
@Composable
internal fun OlderServer(model: AgentsModel) {
    AgentsNote(
        tone = AgentsNoteTone.QUIET, icon = PlaceIcon.of(ChiefIcon.INFO),
        text = "This page needs a newer Chief. Until then, here are your agents as it lists them.",
    )
    AgentsLink("Your Chief") { model.push(AgentsRoute.ChiefChange) }
    if (model.agents.isEmpty()) {
        val empty = Place.AGENTS.empty
        ManageEmptyPanel(empty.title, empty.message)
    } else ManageSection("Your agents", model.agents.size) {
        // Each agent is turned into a row by the model before listing.
        ManageList(model.agents.map(model::row)) {
            OlderServerRow(model)(it)
        }
    }
}

/**
 * Shows nothing when there is no notice. The notice's ok flag picks both the tone and the icon,
 * and Dismiss hands the notice back to the model.
 */
@Composable
fun AgentsNotice(model: AgentsModel) {
    model.notice?.let { notice ->
        AgentsNote(
            tone = if (notice.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
            icon = PlaceIcon.of(if (notice.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
            text = notice.words,
            actionTitle = "Dismiss",
            action = { model.dismissNotice() },
        )
        // The finish link appears only when the notice carries a URL.
        notice.openUrl?.let { url -> AgentsFinishLink(url) }
        // Empty box that leaves s3 of space below the notice.
        Box(Modifier.padding(bottom = Tokens.Space.s3))
    }
}

// ---- navigation ----------------------------------------------------------------------------

/** Opens the finish link [handle] through [uri]. */
internal fun openFinishLink(uri: UriHandler, handle: String) {
    uri.openUri(handle)
}

/** The label for what is being read. */
internal fun readingLabel(): String = "what is being read"

/**
 * Opens what [need] asks for. A path carrying a request is followed in [scope]; any other path
 * is opened directly.
 */
internal fun openAttention(
    need: AgentsAttention,
    scope: CoroutineScope,
    model: AgentsModel,
    api: ChiefApi,
    uri: UriHandler
) {
    // A path with a request query is followed asynchronously through the Chief. Any other path
    // opens at once without a coroutine.
    if (!need.path.contains("request=")) {
        model.openPath(need.path)
        return
    }
    scope.launch { openAttentionLine(need, api, uri, model) }
}

/** Pushes the route of the chosen add way. */
internal fun pushWay(model: AgentsModel, way: AddWay) = model.push(way.route)

/** Clears the pair held in [state]. */
internal fun clearSectionPair(state: MutableState<Pair<String, String?>?>) {
    state.value = null
}

/** Carries a rename of a system agent through to the Chief. */
internal fun renameSystemAgent(scope: CoroutineScope, model: AgentsModel, api: ChiefApi, key: SystemKey, agent: SystemAgent, text: String) {
    scope.launch { RenameSystemAgentAction(model, api, key, agent, text).rename() }
}

/** The precondition label for a job row. */
internal fun jobRowLabel(): String = "an agent with a job"

/** Opens a job row. */
private fun openJobRow(model: AgentsModel, row: AgentRowView) = model.openRow(row)

/** Opens the devices page of the settings. */
internal fun openDevicesSettings(links: AgentsLinks) = links.openLink("chief://settings?at=devices")

/** The precondition label for a not-seen fold. */
internal fun notSeenFoldLabel(): String = "a fold holds at least one"

/** Describes the not-seen fold without its trailing arrow. */
private fun SemanticsPropertyReceiver.notSeenDescription(length: Int, grouped: Boolean) {
    contentDescription = AgentsListWords.notSeen(length, grouped)
        .removeSuffix(" \u203a")
        .removeSuffix(" \u2304")
}

/** The menu for a row that is an agent with a job. */
internal fun jobMenu(
    row: AgentRowView,
    model: AgentsModel,
    api: ChiefApi,
    scope: CoroutineScope
): List<MenuAction> {
    pre(row.kind == RowKind.JOB) { "an agent with a job" }
    // This is null when the row has no agent id or the model has no row for it. Then only Open and
    // the row-level Pause and Remove can appear.
    val agent = row.agentId?.let { model.row(it)?.agent }
    return buildList {
        add(MenuAction("Open") { model.openRow(row) })
        // Busy keys use the lowercased ref or id, so an entry stays disabled while a differently
        // cased key for the same item is busy.
        if (row.actions.pause) {
            add(
                MenuAction(
                    title = if (row.paused) "Resume" else "Pause",
                    enabled = "pause:${row.ref.lowercase()}" !in model.busy,
                ) { scope.launch { pauseJob(model, api, row) } }
            )
        }
        if (agent != null && agent.agentKind == AgentKind.STANDING) {
            add(
                MenuAction(
                    title = "Run now",
                    enabled = "wake:${agent.id.lowercase()}" !in model.busy,
                ) { scope.launch { wakeAgent(model, api, agent) } }
            )
        }
        // Only a live standing or harness agent is removed as an agent. Any other row falls back
        // to the row's own removal, so the menu never has more than one Remove.
        if (agent != null && agent.isLive &&
            (agent.agentKind == AgentKind.STANDING || agent.agentKind == AgentKind.HARNESS)
        ) {
            add(
                MenuAction(
                    title = "Remove",
                    danger = true,
                    enabled = "revoke:${agent.id.lowercase()}" !in model.busy,
                ) {
                    model.holds.hold(
                        words = AgentPageWords.removed(agent.name, false),
                        refs = listOfNotNull(row.ref, agent.id),
                        second = UndoSecond("End its caps too", "its caps end too"),
                    ) { caps -> removeAgent(model, agent, api, caps) }
                }
            )
        } else if (row.actions.remove != RowRemove.NONE) {
            add(
                MenuAction(title = "Remove", danger = true) {
                    holdRemove(row, model, api)
                }
            )
        }
    }
}

internal fun rowMenu(
    row: AgentRowView,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    scope: CoroutineScope?
): List<MenuAction> = buildList {
    add(MenuAction("Open") { model.openRow(row) })
    // Without a scope, the pause cannot be launched, so the entry is left out.
    if (row.actions.pause && scope != null) {
        add(
            MenuAction(
                title = if (row.paused) "Resume" else "Pause"
            ) { scope.launch { pauseRow(model, api, row) } }
        )
    }
    // Only a row that clears can end the cap it depends on.
    val capId = row.reach.capId?.takeIf { row.actions.remove == RowRemove.CLEAR }
    if (capId != null) {
        add(MenuAction("End its cap") { links.openCap(capId) })
    }
    if (row.actions.remove != RowRemove.NONE) {
        // This device gets no remove entry.
        val thisDevice = model.isThisDevice(row)
        if (!thisDevice) {
            // CLEAR takes precedence over the count. A count of 3 gives "Remove all 3", and a
            // count of 1 gives "Remove".
            val label = when {
                row.actions.remove == RowRemove.CLEAR -> "Clear"
                row.count == 1 -> "Remove"
                else -> "Remove all ${row.count}"
            }
            add(
                MenuAction(title = label, danger = true) {
                    holdRemove(row, model, api)
                }
            )
        }
    }
}

/** Removes [row] behind an undo hold; a revoking row offers to end its caps too. */
internal fun holdRemove(row: AgentRowView, model: AgentsModel, api: ChiefApi) {
    // Callers must filter out RowRemove.NONE first, as both menus do.
    pre(row.actions.remove != RowRemove.NONE) { "a row that can be removed" }
    val label = when {
        row.actions.remove == RowRemove.CLEAR -> "Cleared ${row.name}"
        row.count == 1 -> "Removed ${row.name}"
        else -> "Removed all ${row.count} ${row.name} connections"
    }
    // Only a revoking row offers the second choice; a clearing row is held with no second.
    val second = if (row.actions.remove == RowRemove.REVOKE)
        UndoSecond("End its caps too", "its caps end too")
    else null
    model.holds.hold(words = label, refs = listOf(row.ref), second = second) { caps -> model.remove(api, row, caps) }
}

/** The precondition label for a link. */
internal fun linkLabel(): String = "a link says where it goes"

// ---- your chief --------------------------------------------------------------------------

/** The section that shows the user's Chief and opens the change of it. */
@Composable
internal fun ChiefSection(chief: YourChief, model: AgentsModel) {
    // Keying on model keeps one lambda across recompositions, so the row is not recomposed merely
    // for a new callback.
    val openChange = remember(model) { { model.push(AgentsRoute.ChiefChange) } }
    ManageSection(title = "Your Chief") {
        ManageList(items = listOf(chief)) {
            AgentsChiefRow(chief, openChange)
        }
    }
}

/** Pauses a paused job's opposite: a running job pauses, a paused one resumes. */
private suspend fun pauseJob(model: AgentsModel, api: ChiefApi, row: AgentRowView) =
    ToggleConnectionPause(model, api, row).toggle()

private suspend fun pauseRow(model: AgentsModel, api: ChiefApi, row: AgentRowView) =
    ToggleConnectionPause(model, api, row).toggle()

private suspend fun wakeAgent(model: AgentsModel, api: ChiefApi, agent: AgentSummary) = RunAgentNow(model, api, agent).run()

/** Removes an agent once its hold runs out; [caps] ends its caps too. */
private suspend fun removeAgent(model: AgentsModel, agent: AgentSummary, api: ChiefApi, caps: Boolean) =
    RevokeAgent(model, agent, api).revoke(caps)

/** What a row is for, for a reader scanning past it. */
fun rowIcon(kind: RowKind): PlaceIcon = when (kind) {
    RowKind.COMPUTER -> PlaceIcon.of(ChiefIcon.LAPTOP)
    RowKind.CHIEF, RowKind.CLOUD, RowKind.SYSTEM_AGENT -> PlaceIcon.of(ChiefIcon.AGENT)
    RowKind.JOB -> PlaceIcon.of(ChiefIcon.CLOCK)
    RowKind.CONNECTOR, RowKind.CONNECTION -> PlaceIcon.of(ChiefIcon.LINK)
    RowKind.PROGRAM -> PlaceIcon.of(ChiefIcon.CAP)
    RowKind.CLI -> PlaceIcon.TERMINAL
    RowKind.PHONE -> PlaceIcon.PHONE
    RowKind.DEVICE -> PlaceIcon.MONITOR
    // Unknown kinds share the link icon with connectors, so a new kind still shows an icon.
    RowKind.UNKNOWN -> PlaceIcon.of(ChiefIcon.LINK)
}
/** A confirmation dialog: a title, the words explaining it, and the action that confirming runs after closing. */
@Composable
fun AgentsConfirm(title: String, words: String, action: String, dismiss: () -> Unit, confirm: () -> Unit) {
    // Only the title and action must be non-empty. An empty explanation is allowed.
    pre(title.isNotEmpty() && action.isNotEmpty()) { "a question and what it does" }
    val colors = Chief.colors
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = remember(dismiss, confirm) { {
                // Closing comes first, so the dialog is gone before the confirmed action runs.
                dismiss()
                confirm()
            } }) {
                ChiefText(
                    text = action,
                    style = ChiefType.body,
                    color = colors.accent
                )
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                ChiefText(
                    text = "Cancel",
                    style = ChiefType.body,
                    color = colors.textSecondary
                )
            }
        },
        containerColor = colors.surface,
        title = {
            ChiefText(
                text = title,
                style = ChiefType.subheading,
                color = colors.text
            )
        },
        text = {
            ChiefText(
                text = words,
                style = ChiefType.small,
                color = colors.textSecondary
            )
        },
    )
}
/**
 * Asks how long to pause all agents. Choosing closes the dialog and passes when the pause ends,
 * or null when it lasts until the agents are woken.
 */
@Composable
fun PauseAllDialog(dismiss: () -> Unit, onChoose: (Instant?) -> Unit) {
    val colors = Chief.colors
    // Like AgentsConfirm, a choice closes the dialog before the caller hears of it. Keying on both
    // callbacks rebuilds the lambda when either changes.
    val choose = remember(dismiss, onChoose) { { instant: Instant? ->
        dismiss()
        onChoose(instant)
    } }
    // The confirm slot stays empty because each duration button in the body acts as its own
    // confirmation.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = dismiss) {
                ChiefText(
                    text = "Nevermind",
                    style = ChiefType.body,
                    color = colors.textSecondary
                )
            }
        },
        containerColor = colors.surface,
        title = {
            ChiefText(
                text = "Pause all your agents",
                style = ChiefType.subheading,
                color = colors.text
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefText(
                    text = "Runs waiting to start end now, and the ones running finish. Your standing agents start again when the pause ends.",
                    color = colors.textSecondary,
                    style = ChiefType.small
                )
                // Null means the pause has no end time.
                TextButton(onClick = remember(choose) { { choose(null) } }) {
                    ChiefText(
                        text = "until I wake them",
                        style = ChiefType.body,
                        color = colors.text
                    )
                }
                // Instant.now() is read when the button is pressed, not when the dialog is
                // composed, so the day counts from the choice. 86_400 seconds is 24 hours of
                // elapsed time, not a calendar day.
                TextButton(onClick = remember(choose) { { choose(Instant.now().plusSeconds(86_400L)) } }) {
                    ChiefText(
                        text = "for the next day",
                        style = ChiefType.body,
                        color = colors.text
                    )
                }
                // 604_800 seconds is 7 × 86_400, a week of elapsed time counted from the press.
                TextButton(onClick = remember(choose) { { choose(Instant.now().plusSeconds(604_800L)) } }) {
                    ChiefText(
                        text = "for the next week",
                        style = ChiefType.body,
                        color = colors.text
                    )
                }
            }
        },
    )
}

/**
 * Closes the pause-all dialog first, then passes the picked moment on.
 */
internal fun pauseAllDialogPick(
    onDismiss: () -> Unit,
    onReturned: (Instant) -> Unit,
    now: Instant,
) {
    onDismiss()
    onReturned(now)
}

internal fun agentPageHeaderSummary(): String = "a page has a title and a way back"

/**
 * A page header without status words; it hands everything to the full header.
 *
 * @param title      the page name, the heading.
 * @param subtitle   a short line under the title, if any.
 * @param section    the word above the title naming the section (e.g. "Agents").
 * @param onBack     taps the back link.
 */
@Composable
fun AgentPageHeader(title: String, subtitle: String?, section: String = "Agents", onBack: () -> Unit) {
    // The null fills the fuller overload's fourth slot, leaving it empty; arguments pass by
    // position, so they must keep that overload's order.
    AgentPageHeader(title, subtitle, section, null, onBack)
}

private fun SemanticsPropertyReceiver.backDescription(label: String) {
    // A label of "Agents" reads out as "Back to Agents".
    contentDescription = "Back to $label"
}
