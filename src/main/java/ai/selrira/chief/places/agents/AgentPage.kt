package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentActivity
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.spaces.Lead
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** The faces an agent can take in place of its initials. */
private val AGENT_FACES = listOf("🤖", "🦊", "🦉", "🐙", "🐝", "🌵", "⚡", "📬", "🧭", "🛠️")

/**
 * One agent's page: its face, what it does now, its runs, its spaces and caps, what it can reach,
 * the rows that open its settings, what it learned and what it did. A setting opens as a pane over
 * the page, and back steps out of it.
 */
@Composable
fun AgentPageView(
    row: AgentRow,
    model: AgentsModel,
    api: ChiefApi,
    onOpenPulse: (String) -> Unit,
    onOpenConversation: (String) -> Unit,
    onOpenLink: (String) -> Unit,
    onOpenCapability: (String) -> Unit,
    onOpenActivity: (String) -> Unit,
    onOpenSpace: (String) -> Unit,
    onClose: () -> Unit,
) {
    val agent = row.agent
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Keyed on the agent, so another agent never reuses this one's page or panes.
    val page = remember(agent.id) { AgentPageModel(agent.id) }
    val learned = remember(agent.id) { LearnedHolder(agent.id) }
    val panes = remember(agent.id) { mutableStateOf<List<AgentPane>>(emptyList()) }
    val open: (AgentPane) -> Unit = { panes.value = panes.value + it }
    LaunchedEffect(agent.id) { loadAgent(page, api, agent) }

    val pane = panes.value.lastOrNull()
    if (pane != null) {
        val back: () -> Unit = {
            panes.value = panes.value.dropLast(1)
            scope.launch { reloadAgentAfterBack(page, api, agent) }
        }
        val done: () -> Unit = {
            panes.value = emptyList()
            scope.launch { reloadAgentAfterClose(page, api, agent) }
        }
        BackHandler(onBack = back)
        Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
            AgentPageHeader(pane.title, null, agent.name, null, back)
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s8),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            ) {
                PageNotice(page)
                AgentPaneContent(
                    page, model, api, agent, done, onOpenLink, row, open, onOpenCapability, back, learned,
                    { panes.value = emptyList() }, scope, onOpenSpace,
                )(pane)
            }
        }
        return
    }

    val standing = agent.agentKind == AgentKind.STANDING
    Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        AgentPageHeader(agent.name, row.detail.ifBlank { null }, "Agents", null, onClose)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s8),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            AgentsNotice(model)
            PageNotice(page)
            val failure = page.failure
            if (page.detail == null) {
                if (page.phase == AgentsPhase.FAILED && failure != null) {
                    AgentsNote(
                        AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), failure.message,
                        "Try again", { scope.launch { loadAgent(page, api, agent) } },
                    )
                } else {
                    AgentsReading("Reading ${agent.name}…")
                }
            }

            // Its face: one emoji in place of its initials, or its initials again.
            val faceFree = "face:${agent.id.lowercase()}" !in model.busy
            AgentsCard {
                FaceCardContent(
                    agent,
                    { scope.launch { openAgentMessage(page, api, agent, onOpenPulse) } },
                    faceFree && agent.agentKind != AgentKind.ASSISTANT,
                    { scope.launch(block = setFaceWithoutEmoji(model, api, agent)) },
                    AGENT_FACES,
                    colors,
                    { emoji -> scope.launch(block = setFaceWithEmoji(model, api, agent, emoji)) },
                )(Unit)
            }

            // What it does now, and what a standing agent can be asked to do at once.
            AgentsCard {
                NowCardContent(page)(Unit)
                if (standing) {
                    AgentsFlowRow {
                        ChiefButton(
                            { scope.launch { openAgentMessage(page, api, agent, onOpenPulse) } },
                            ButtonKind.SECONDARY, true, enabled = "conversation" !in page.busy,
                            content = AgentPageMessageItButton,
                        )
                        if (row.status == AgentStatus.Paused) {
                            ChiefButton(
                                { scope.launch { toggleAgentPaused(page, true, api, agent, model) } },
                                ButtonKind.PRIMARY, true, enabled = "resume" !in page.busy,
                                content = AgentPageResumeButton,
                            )
                        } else {
                            ChiefButton(
                                { scope.launch { standingWake(page, api, agent, model) } },
                                ButtonKind.QUIET, true, enabled = "wake" !in page.busy,
                            ) { ai.selrira.chief.theme.ButtonText("Run now") }
                            ChiefButton(
                                { scope.launch { toggleAgentPaused(page, false, api, agent, model) } },
                                ButtonKind.QUIET, true, enabled = "pause" !in page.busy,
                            ) { ai.selrira.chief.theme.ButtonText("Pause") }
                        }
                    }
                }
            }

            if (standing) AgentRuns(row, page, api, onOpenConversation)

            // What it may reach, and the rows that open its settings.
            AgentsGroupLabel("Settings")
            ManageList(
                listOfNotNull<@Composable () -> Unit>(
                    { spacesCapsRow(page, page.detail, open) },
                    { ReachCardContent(agent.grantSummary) { open(AgentPane.Job) }(Unit) },
                    { SettingRow("What it does", ChiefIcon.WORK) { open(AgentPane.Job) } },
                    if (standing) ({ SettingRow("Schedule", ChiefIcon.CLOCK) { open(AgentPane.Schedule) } }) else null,
                    if (standing) ({ SettingRow("Where it runs", ChiefIcon.LAPTOP) { open(AgentPane.WhereRuns) } }) else null,
                    if (page.detail?.managed != null) ({ SettingRow("Standing authority", ChiefIcon.KEY) { open(AgentPane.Authority) } }) else null,
                    if (page.detail?.managed != null) ({ SettingRow("Review & undo", ChiefIcon.REFRESH) { open(AgentPane.TakenOn) } }) else null,
                    if (standing) ({ SettingRow("Advanced", ChiefIcon.MEMORY) { open(AgentPane.Advanced) } }) else null,
                ),
            ) { it() }

            // What it learned from you.
            if (standing) {
                AgentsGroupLabel("What it learned")
                LearnedRows(learned, model, api, agent)
            }

            // What it did on your caps and connections.
            AgentsGroupLabel("Activity")
            ManageList(
                AgentPageWords.fold(page.activity),
                empty = { CardEmptyLine("Nothing yet") },
            ) { ActivityRow(it) }
            AgentsLink("See its activity") { onOpenActivity(agent.id) }
        }
    }
}

/** The page's own notice, with a way to dismiss it. */
@Composable
private fun PageNotice(page: AgentPageModel) {
    page.notice?.let { notice ->
        AgentsNote(
            if (notice.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
            PlaceIcon.of(if (notice.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
            notice.words,
            "Dismiss",
            { page.dismissNotice() },
        )
    }
}

/** A row that opens one of the agent's settings. */
@Composable
private fun SettingRow(title: String, icon: ChiefIcon, open: () -> Unit) {
    ManageRow(title, leading = { Lead(icon) }, trailing = { ai.selrira.chief.theme.ChiefText("›", ai.selrira.chief.theme.ChiefType.small) }, onClick = open)
}

/** One line of what the agent did; repeats of the same words fold into one line with a count. */
@Composable
private fun ActivityRow(pair: Pair<AgentActivity, Int>) {
    val (activity, repeats) = pair
    ManageRow(
        AgentsWords.activity(activity),
        // Repeated entries show their count instead of a time. For example, repeats = 3 gives
        // "3×". A count of 1 shows the date, or nothing without one.
        if (repeats > 1) "${repeats}\u00d7" else activity.date?.let { AgentPageWords.clock(it) },
        leading = {
            Lead(
                when {
                    // If both cap and key are set, CAP wins. If neither is set, REFRESH is used.
                    activity.cap != null -> ChiefIcon.CAP
                    activity.key != null -> ChiefIcon.KEY
                    else -> ChiefIcon.REFRESH
                },
            )
        },
    )
}

/** The agent's runs, newest first, with the earlier ones page by page. */
@Composable
internal fun ColumnScope.Runs(row: AgentRow, page: AgentPageModel, api: ChiefApi, openRun: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val runs = page.detail?.recentRuns.orEmpty() + page.earlierRuns
    AgentsGroupLabel("Runs", runs.size.takeIf { it > 0 })
    ManageList(runs, itemKey = { it.id }, empty = { CardEmptyLine("No runs yet") }) { run ->
        AgentPageRunRow(openRun, run)
    }
    // Earlier runs are read a page at a time until the server says there are none.
    if (runs.isNotEmpty() && !page.runsEnd) {
        AgentsLink("Earlier runs") { scope.launch { page.agentPageRunsEarlier(api, row) } }
    }
}
