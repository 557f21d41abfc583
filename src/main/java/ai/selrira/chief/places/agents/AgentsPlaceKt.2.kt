package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.NeedsYou
import ai.selrira.chief.theme.StartWay
import ai.selrira.chief.theme.WaysToStart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun Sections(
    overview: AgentsOverview,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
) {
    val c = Chief.colors
    // Every action on this place launches on this one scope.
    val scope = rememberCoroutineScope()

    // Holds the agent being renamed. A non-null value shows the rename sheet, and dismissing the
    // sheet clears it.
    val renaming = remember { mutableStateOf<Pair<SystemKey, SystemAgent>?>(null) }

    // Gaps in what Chief could see, then whether every standing agent is paused.
    overview.gaps.forEach { gap ->
        AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), gap)
    }
    if (overview.pausedAll) {
        // A null date means the pause has no end, so the wording says it lasts until the user
        // resumes.
        val until = model.fleet?.pausedUntilDate
        AgentsNote(
            AgentsNoteTone.QUIET,
            PlaceIcon.PAUSE,
            if (until == null) "Your standing agents are paused, until you resume them."
            else "Your standing agents are paused until ${AgentsWords.time(until)}.",
        )
    }

    // The attention band: each item opens the page it names.
    val uriHandler = LocalUriHandler.current
    overview.attention.forEach { a ->
        NeedsYou(a.words, a.detail, a.action) { openAttention(a, scope, model, api, uriHandler) }
    }

    // The ask bar, then the systems Chief found.
    AskChiefBar(ManageWords.AGENTS_ASK)
    SystemsFound(model)

    // Your chief, when there is one.
    overview.yourChief?.let { ChiefSection(it, model) }

    // Nothing is open when there are no computers and no jobs, and every system in the list is
    // set aside or already found (an empty list counts too). For example, systems
    // [setAside, found] with no jobs or computers gives the empty panel. One system that is
    // neither set aside nor found gives the lists instead.
    val noneOpen = overview.computers.isEmpty() && overview.jobs.isEmpty() &&
        model.systems.all { it.setAside || it.found }
    if (noneOpen) {
        // Nothing yet: the empty panel, then the ways to start.
        val empty = Place.AGENTS.empty
        ManageEmptyPanel(empty.title, empty.message) {
            ChiefButton(
                { model.push(AgentsRoute.AddJob()) },
                ButtonKind.PRIMARY,
                true,
            ) {
                ChiefText("Start an agent")
            }
        }
        // Each start way opens its own route.
        WaysToStart(addWays.map { way ->
            StartWay(way.icon, way.title, way.words) { pushWay(model, way) }
        })
    }

    SystemsNotes(model)
    // The agents list and the empty panel are mutually exclusive. SystemsNotes shows in both
    // cases.
    if (!noneOpen) {
        // Your own jobs, less the held ones, and the standing system agents, as one list.
        val owned = overview.jobs.filter { !model.holds.hides(it.ref) }
        val standing = model.systems.filter { !it.setAside }
            .flatMap { key -> key.agents.filter { it.joined }.map { key to it } }
            .filter { (key, agent) -> !model.holds.hides(systemAgentRef(key, agent)) }
        val yourAgents: List<YourAgent> =
            owned.map { YourAgent.Job(it) } + standing.map { YourAgent.System(it.first, it.second) }
        // The active count is taken over the visible jobs and the standing agents only, the same
        // sets the list shows.
        val active = AgentsCards.active(
            owned,
            standing.map { it.second },
        )
        ManageSection(
            "Your agents",
            actions = {
                if (yourAgents.isNotEmpty()) {
                    // The summary line appears only when the list has something in it.
                    ChiefText(AgentsListWords.active(active), ChiefType.small, c.textSecondary, maxLines = 1)
                }
            },
        ) {
            if (yourAgents.isNotEmpty())
                // Items are keyed by their own key so list state follows the agent rather than its
                // position.
                ManageList(yourAgents, itemKey = { it.key }) { item ->
                    SystemRowContent(item, model, api, scope, renaming)
                }
            else
                // Nothing of your own: a single tile pointing at what runs here.
                ManageList(listOf(Unit)) {
                    AgentsCard {
                        ChiefText("Look below to see what is running", ChiefType.uiStrong, c.text)
                        ChiefText(
                            "Chief has found what runs here and on other computers.",
                            ChiefType.small,
                            c.textSecondary,
                        )
                    }
                }
        }
    }

    // Apps, in their own section.
    AppsSection(overview, model, api, links, scope)

    // Rename sheet for a standing system agent; its profile name stays beside it.
    renaming.value?.let { (key, agent) ->
        AgentTextSheet(
            title = "Rename ${agent.shownName}",
            prompt = "What it goes by in Chief. Its ${key.systemName} profile name, " +
                "${agent.name}, stays beside it. At most 80 characters.",
            initial = agent.shownName,
            limit = 80,
            actionTitle = "Save",
            dismiss = { renaming.value = null },
            perform = { next -> renameSystemAgent(scope, model, api, key, agent, next) },
        )
    }
}
