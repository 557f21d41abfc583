package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable

// The coding tools found on this computer: its local systems, unfinished setups, agents
// and the work it takes. Shows nothing when there is nothing to list.
@Composable
fun CodingTools(
    view: ComputerView,
    work: WorkView?,
    machine: FleetMachine?,
    busy: Boolean,
    model: AgentsModel,
    api: ChiefApi,
    send: (String, suspend () -> Unit) -> Unit,
    chooseWork: () -> Unit,
) {
    // Device ids match without regard to case, so systems and setups from the shared model lists
    // are kept only for this computer.
    val here: (String?) -> Boolean = { id -> id.equals(view.deviceId, ignoreCase = true) }
    // A system counts here only when it is local and not set aside.
    val systems = model.systems.filter { it.local && !it.setAside && here(it.deviceId) }
    val setups = model.systemSetups.filter { here(it.deviceId) }
    // Case folded dedupe: "AMP" here and "amp" on the local list can be one agent.
    val agents = view.agentsHere.orEmpty().distinctBy { it.agentId.lowercase() }
    // Any one of these is enough to show the card. Work or a machine alone still shows it, even
    // with no systems, setups or agents.
    if (work == null && machine == null && systems.isEmpty() && setups.isEmpty() && agents.isEmpty()) return
    AgentsCard {
        // The key backup and auto-connect rows appear only when there is a work view.
        work?.let {
            ApiKeyBackup(it, busy, api.agentsPlace, send)
            AutoConnect(it, view.name, busy, api.agentsPlace, send)
        }
        systems.forEach { system ->
            CardRow(
                system.systemName,
                ComputerWords.system(system),
                onClick = { model.push(AgentsRoute.AddSystem(system.system)) },
            )
        }
        // An unfinished setup opens the same AddSystem route as a found system, but carries a
        // "Finish setup" action.
        setups.forEach { setup ->
            CardRow(
                setup.systemName,
                ComputerWords.setup(setup.words),
                trailing = "Finish setup",
                onClick = { model.push(AgentsRoute.AddSystem(setup.system)) },
            )
        }
        agents.forEach { agent ->
            CardRow(
                agent.name,
                ComputerWords.agentHere(agent),
                onClick = { model.push(AgentsRoute.App(agent.agentId)) },
            )
        }
        // Only a machine with a UUID device id can take work.
        machine?.takeIf { AgentsPlaceApi.isUuid(it.deviceId) }?.let {
            // The summary is built from the agents in the model's STANDING rows.
            CardRow(
                "The work it takes",
                ComputerWords.takes(it, model.rows(AgentKind.STANDING).map { r -> r.agent }),
                onClick = chooseWork,
            )
        }
    }
}

// Disclosure with the computer's diagnostics, what it reports, the agents also connected
// from it, and a button that asks it to look for coding tools again.
@Composable
fun Diagnostics(
    view: ComputerView,
    machine: FleetMachine?,
    model: AgentsModel,
    busy: Boolean,
    api: ChiefApi,
    send: (String, suspend () -> Unit) -> Unit,
) {
    val p = Chief.colors
    AgentsDisclosure(ComputerWords.diagnostics(view)) {
        AgentsCard { diagnosticsCard(view, p) }
        // Found tools are shown only once the assistant has reported.
        view.assistant?.takeIf { it.hasReported }?.let { FoundHere(it) }
        ComputerWords.notUsable(view)?.let { ChiefText(it, ChiefType.small, color = p.textMuted) }
        machine?.let {
            AgentsGroupLabel("What it reports")
            AgentsCard { reportCard(it, p) }
        }
        if (view.alsoConnected.isNotEmpty()) {
            AgentsGroupLabel("Also connected from here")
            view.alsoConnected.forEach { row -> LinkRow(row) { model.openRow(row) } }
        }
        // Disabled while busy, so a second request cannot start until the first finishes.
        ChiefButton(
            {
                send("Asked. ${view.name} looks for coding tools within a minute.") {
                    CheckWork(api)(view.deviceId)
                }
            },
            ButtonKind.QUIET,
            true,
            enabled = !busy,
        ) { ChiefText("Ask it to look again", ChiefType.small, color = Chief.colors.accent) }
    }
}

/** What the computer says it can do. */
@Composable
private fun ColumnScope.diagnosticsCard(view: ComputerView, colors: Palette) =
    with(DiagnosticsCanDoContent(view, colors)) { invoke() }

/** What the machine itself reports: its version, platform and when it was last seen. */
@Composable
private fun reportCard(machine: FleetMachine, colors: Palette) {
    listOfNotNull(
        machine.appVersion?.let { "Chief $it" } ?: machine.version?.let { "Chief $it" },
        machine.platform,
        machine.lastSeenAt?.let { "Last seen $it" },
        machine.clis.takeIf { it.isNotEmpty() }?.let { "${it.size} coding tools" },
    ).ifEmpty { listOf("It reports nothing yet.") }.forEach { ChiefText(it, ChiefType.small, colors.text) }
}
