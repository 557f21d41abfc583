/*
 * Shows the detail page for one computer, found by its device id. The page reads the computer into
 * local state and shows a reading or error page until that read succeeds. It then shows a top bar
 * with a menu, a scrolling column of cards and at most one bottom sheet, chosen by the `sheet`
 * state. Most changes go through `act`, which runs a suspend step and then reads the whole
 * computer again. Changes to where work runs go through `changeWork`, which reads only the work
 * view again. Menu items and buttons are disabled while keys made of a prefix and the lowercased
 * device id are in `model.busy`. Removing a computer is held for undo through `holdRemoveComputer`
 * before the page goes back.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.MachineVersion
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.DetailTopBar
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.RowMenuSheet
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.DetailLine
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.StatusBadge
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.theme.FixLine
import ai.selrira.chief.theme.UndoSecond
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefSheet
import androidx.compose.foundation.text.selection.SelectionContainer
import ai.selrira.chief.client.places.ComputerSandbox

@Composable
fun ComputerPage(
    deviceId: String,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    title: String = "Agents",
) {
    // The page needs a UUID device id and a non-empty parent title, both checked through pre
    // before any state is set up.
    pre(AgentsPlaceApi.isUuid(deviceId)) { "A computer page needs its device's id" }
    pre(title.isNotEmpty()) { "The parent page's name" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    var computer by remember { mutableStateOf<ComputerView?>(null) }
    var gaps by remember { mutableStateOf<List<String>>(emptyList()) }
    var failure by remember { mutableStateOf<ChiefError?>(null) }
    var detail by remember { mutableStateOf<AgentDetail?>(null) }
    var grantRead by remember { mutableStateOf(false) }
    var keys by remember { mutableStateOf<List<AgentKey>>(emptyList()) }
    // Only the work state is keyed on the device, so it resets to null and "reading" when deviceId
    // changes. The unkeyed states above keep the previous computer's values until the next read
    // replaces them.
    var work by remember(deviceId) { mutableStateOf<WorkView?>(null) }
    var workReading by remember(deviceId) { mutableStateOf(true) }

    // Reads the computer from the server; a failed read is kept to show.
    suspend fun read() {
        // Clearing failure first means a retry on a not-yet-read page switches back to the
        // "Reading…" note instead of leaving the old error up.
        failure = null
        grantRead = false
        val r = api.agentsPlace.readComputer(deviceId)
        // Every field is overwritten from the same result, so nothing from an earlier read
        // remains. For example, an empty gaps list clears the old notes.
        computer = r.computer
        gaps = r.gaps
        detail = r.detail
        keys = r.keys
        failure = r.failure
        grantRead = r.grantRead
    }

    // Keyed on deviceId, so opening another computer runs both reads again. The work read starts
    // only after the computer read returns, and workReading stays true through both.
    LaunchedEffect(deviceId) {
        read()
        // A failed read of the work keeps what was there.
        model.readWork(api, deviceId)?.let { work = it }
        // This is set even when readWork gives null, so the engine order stops showing its reading
        // state either way.
        workReading = false
    }

    // A local copy lets the delegated state smart-cast to non-null for the rest of the page.
    val view = computer
    if (view == null) {
        // Until the computer is read, name it from the overview when it's named there.
        val known = model.overview?.allComputers
            ?.firstOrNull { it.deviceId.equals(deviceId, ignoreCase = true) }?.name ?: "Your computer"
        // The title comes from the overview by a case-insensitive device match, or from the
        // fallback text when the overview has no such computer.
        AgentsSubPage(title = known, back = model::pop) {
            val error = failure
            if (error == null) {
                AgentsReading("Reading your computer…")
            } else if (error.code == ChiefError.Code.NOT_FOUND) {
                AgentsNote(AgentsNoteTone.QUIET, PlaceIcon.of(ChiefIcon.INFO), "You have no such computer.")
            } else {
                AgentsNote(
                    AgentsNoteTone.BAD,
                    PlaceIcon.of(ChiefIcon.ALERT),
                    error.message,
                    actionTitle = "Try again",
                    action = { scope.launch { read() } },
                )
            }
        }
        // Nothing below this point (act, menu, cards, sheets) composes until the computer has been
        // read once.
        return
    }

    // Runs a change, then reads the computer again.
    val act: (suspend () -> Unit) -> Unit = { step ->
        scope.launch {
            // If step throws, the coroutine ends there and read() is skipped.
            step()
            read()
        }
    }
    // Changes where this computer's work runs and shows what the server answers.
    val changeWork: (String, suspend () -> Unit) -> Unit = { said, call ->
        scope.launch { model.changeWork(api, deviceId, said, call)?.let { model.readWork(api, deviceId)?.let { work = it } } }
    }

    val busy = model.busy
    val myDevice = deviceId.lowercase()
    // While this key is busy, the engine order, coding tools, diagnostics button and
    // ApiKeyBackup/AutoConnect all get busy = true.
    val reassigning = "work:$myDevice" in busy
    // One sheet at a time.
    var sheet by remember { mutableStateOf(ComputerSheet.NONE) }
    val openPlace = LocalOpenPlace.current
    val mine = model.machine(deviceId)
    // Pausing overrides whatever status words the server reports, so a paused computer always
    // shows PAUSED.
    val status = if (view.paused) ChiefStatus.PAUSED else ChiefStatus.computer(view.status.words)
    // When titleLine is present, the top bar shows view.title and ComputerHead adds titleLine
    // beneath it. Otherwise only the name is used.
    val machineTitle = if (view.titleLine != null) view.title else view.name
    val chiefId = view.agentId
    // Chief can be renamed only when the server allows it and its agent id is a UUID.
    val renameChief = chiefId?.takeIf {
        view.renameChief && AgentsPlaceApi.isUuid(it)
    }
    // The "machine:" key disables whichever of pause or resume is showing, so only one of them can
    // be in flight.
    val renaming = "machine:$myDevice" in model.busy
    val grantKeys = GrantKeys(detail)
    // The menu order is pause or resume, Rename, the optional Rename Chief, Session history, the
    // optional connection resume, then Remove.
    val menu = buildList {
        if (view.paused) {
            add(MenuAction(ComputerWords.resume(view.name), enabled = !renaming) {
                act { model.resume(api, deviceId, view) }
            })
        } else add(MenuAction("Pause Chief…", enabled = !renaming) { sheet = ComputerSheet.PAUSE })
        add(MenuAction("Rename", enabled = "rename:$myDevice" !in model.busy) {
            sheet = ComputerSheet.RENAME
        })
        if (renameChief != null) add(MenuAction("Rename Chief", enabled = "rename:${renameChief.lowercase()}" !in model.busy) {
            sheet = ComputerSheet.RENAME_CHIEF
        })
        add(MenuAction("Session history") {
            model.openSessions(view, openPlace)
        })
        // This item appears only when the agent id is present and the agent's connection is
        // paused, mirroring the warning note in the page body.
        view.agentId?.takeIf { view.agentPaused }?.let { agentId ->
            add(MenuAction("Resume its connection") {
                act { model.resumeAgent(api, agentId, view) }
            })
        }
        // Remove does not go through act. It holds the removal for undo and leaves the page, so
        // there is no re-read.
        add(MenuAction("Remove", danger = true, enabled = "remove:$myDevice" !in model.busy) { removeMachine(view, model, api) })
    }
    Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        DetailTopBar(title, machineTitle, menu, model::pop)
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s8),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            AgentsNotice(model)
            // Each gap string from the last read becomes its own quiet note, above any error.
            for (note in gaps) AgentsNote(AgentsNoteTone.QUIET, PlaceIcon.of(ChiefIcon.INFO), note)

            // A failed re-read after an earlier success keeps the last view on screen and shows
            // the error with a retry above it.
            failure?.let { error ->
                AgentsNote(
                    AgentsNoteTone.BAD,
                    PlaceIcon.of(ChiefIcon.ALERT),
                    error.message,
                    actionTitle = "Try again",
                    action = { scope.launch { read() } },
                )
            }

            // act is passed as ComputerHead's onRefresh, so a Resume or Restart from the head line
            // also re-reads the computer.
            ComputerHead(view, machineTitle, status, work, mine, model, act, api)

            // Warn when the app on this computer is behind the published version.
            mine?.let { named ->
                val behind = MachineVersion.state(named.appVersion ?: named.version, named.platform, model.published)
                    ?.takeIf { it.isBehind }
                if (behind != null) {
                    ChiefText(MachineVersion.line(behind, named.platform), ChiefType.small, colors.warning)
                }
            }

            // This note uses chiefId, the same agent id the menu item resumes, and shows only
            // while the connection is paused.
            chiefId?.takeIf { view.agentPaused }?.let { paused ->
                AgentsNote(
                    AgentsNoteTone.WARN,
                    PlaceIcon.PAUSE,
                    "Its connection is paused: Chief's turns here can't use Chief's tools or caps until you resume it.",
                    actionTitle = "Resume",
                    action = { act { model.resumeAgent(api, paused, view) } },
                )
            }

            // This passes the work view, whether it is still being read, the busy flag and the
            // place API. Reassignments go through changeWork.
            EngineOrder(work, workReading, reassigning, api.agentsPlace, changeWork)

            // The trailing lambda opens the work sheet. That sheet needs `mine`, so without a
            // known machine it stays empty.
            CodingTools(view, work, mine, reassigning, model, api, changeWork) { sheet = ComputerSheet.WORK }

            AgentsCard {
                // The third argument is CardRow's warning flag, so the reach answer colors the
                // subtitle as a warning.
                CardRow("Permissions & sharing", ComputerWords.permissions(view, grantKeys, grantRead), ComputerWords.reachesAll(view, grantKeys)) { sheet = ComputerSheet.PERMISSIONS }
            }

            // Diagnostics shares the busy flag and changeWork, so its "look again" request is
            // disabled during a reassignment.
            Diagnostics(view, mine, model, reassigning, api, changeWork)
        }
    }

    // Each sheet's close or dismiss sets `sheet` back to NONE. Actions inside the sheets run
    // through act and so end with a re-read.
    when (sheet) {
        ComputerSheet.PAUSE -> {
            val name = view.name
            // Each choice passes its seconds straight to model.pause: 86,400 for a day, 604,800
            // for a week, or null.
            RowMenuSheet(
                title = ComputerWords.pause(name),
                subtitle = "Runs waiting here go to your other computers; the ones running finish.",
                // Pause lengths in seconds; null pauses until resumed.
                actions = listOf("For 24 hours" to 86_400L, "For a week" to 604_800L, "Until I resume" to null)
                    .map { (label, seconds) ->
                        MenuAction(label) { act { model.pause(api, deviceId, view, seconds) } }
                    },
                close = { sheet = ComputerSheet.NONE },
            )
        }
        // The current name is prefilled and input is limited to 80 characters. Saving sets the
        // machine's name through act.
        ComputerSheet.RENAME -> AgentTextSheet(
            title = "Rename ${view.name}",
            prompt = "What you call this computer, as your agents and this page show it. At most 80 characters.",
            initial = view.name,
            limit = 80,
            actionTitle = "Save name",
            dismiss = { sheet = ComputerSheet.NONE },
            perform = { name -> act { model.setMachineName(api, deviceId, name) } },
        )
        // If the rename stops being allowed after a re-read, renameChief is null and this sheet
        // shows nothing while `sheet` stays set.
        ComputerSheet.RENAME_CHIEF -> renameChief?.let { agentId ->
            AgentTextSheet(
                title = "Rename ${view.title}",
                prompt = "What you and the people in your spaces call Chief on ${view.name}. \"Chief on ${view.name}\" stays under it. At most 80 characters.",
                initial = view.title,
                limit = 80,
                actionTitle = "Save name",
                dismiss = { sheet = ComputerSheet.NONE },
                perform = { name -> act { model.setAgentName(api, agentId, name) } },
            )
        }
        // With no machine known for this device, the WORK sheet draws nothing.
        ComputerSheet.WORK -> mine?.let { machine ->
            WorkSheet(machine, view.name, model, api, act) { sheet = ComputerSheet.NONE }
        }
        ComputerSheet.PERMISSIONS -> {
            // PermissionsSheet gets the last read's detail, grant keys, grant-read flag and key
            // list. Its changes also go through act.
            PermissionsSheet(view, detail, grantKeys, grantRead, keys, model, api, links, act) {
                sheet = ComputerSheet.NONE
            }
        }
        ComputerSheet.NONE -> Unit
    }
}

/** Remove on a computer's menu: held for undo while the page goes back. */
private fun removeMachine(view: ComputerView, model: AgentsModel, api: ChiefApi) {
    // The hold comes first so the undo is registered before the page pops. The actual removal runs
    // later from the hold's callback.
    holdRemoveComputer(view, model, api)
    model.pop()
}

/** One tappable row with a chevron. */
@Composable
fun CardRow(
    title: String,
    subtitle: String?,
    warning: Boolean = false,
    trailing: String? = null,
    onClick: () -> Unit,
) {
    // A blank title would leave the row with an empty label, so it is checked through pre.
    pre(title.isNotEmpty()) { "CardRow needs a title" }
    val colors = Chief.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(true) {
                // Only present, non-empty parts are read aloud, joined by ", ". For example, title
                // "Git", subtitle null and trailing "Finish setup" read as "Git, Finish setup".
                contentDescription = listOfNotNull(title, subtitle, trailing)
                    .filter { it.isNotEmpty() }
                    .joinToString(", ")
            },
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, ChiefType.ui, colors.text)
            // Null and empty subtitles both draw no second line. The warning flag only changes
            // this line's color.
            if (!subtitle.isNullOrEmpty()) {
                ChiefText(
                    text = subtitle,
                    style = ChiefType.small,
                    color = if (warning) colors.warning else colors.textSecondary,
                )
            }
        }
        if (trailing != null) {
            ChiefText(trailing, ChiefType.small, colors.textSecondary, maxLines = 1)
        }
        ManageChevron()
    }
}

/** Title, status and summary lines at the top of a computer page. */
@Composable
fun ComputerHead(
    view: ComputerView,
    title: String,
    status: ChiefStatus,
    work: WorkView?,
    machine: FleetMachine?,
    model: AgentsModel,
    onRefresh: (suspend () -> Unit) -> Unit,
    api: ChiefApi,
) {
    // The heading text must be non-empty, checked through pre.
    pre(title.isNotEmpty()) { "ComputerHead needs a title" }
    val colors = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Tokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is marked as a heading for accessibility and wraps to at most two lines,
            // taking the width the status badge leaves.
            ChiefText(
                text = title,
                style = ChiefType.heading.at(22f),
                color = colors.text,
                modifier = Modifier.weight(1f).semantics { heading() },
                maxLines = 2,
            )
            StatusBadge(status)
        }
        // The summary falls back from the work view's summary to the view's work line, then its
        // engine line. An empty result draws nothing.
        val summary = work?.summary ?: view.workLine ?: view.engineLine
        if (!summary.isNullOrEmpty()) {
            ChiefText(summary, ChiefType.small, colors.textSecondary)
        }
        view.titleLine?.let { line ->
            DetailLine(line)
        }
        // The status line appears only when the machine is known and the computer is paused or not
        // ONLINE.
        if (machine != null && (view.paused || status != ChiefStatus.ONLINE)) {
            ComputerLine(view, machine, model, onRefresh, api)
        }
    }
}

/** Holds the removal of a computer so it can be undone. When anything is connected from it, a
 *  second choice also signs that out. */
fun holdRemoveComputer(view: ComputerView, m: AgentsModel, api: ChiefApi) {
    // The hold needs a UUID device id, checked through pre.
    pre(AgentsPlaceApi.isUuid(view.deviceId)) { "a computer, by its device id" }
    // The second undo choice is offered only when something connected from this computer would be
    // revoked.
    val under = connectedFrom(view, m)
    val following =
        if (under.isEmpty()) null
        else UndoSecond(
            title = "Also sign it out",
            chosenWords = "what's connected from there goes too",
        )
    // The hold is tagged with the device id. `both` is true only when the second choice was taken,
    // and only then are the connected refs removed along with it.
    m.holds.hold(
        words = "Removed ${view.name}",
        refs = listOf(view.deviceId),
        second = following,
    ) { both ->
        m.removeComputer(
            api = api,
            deviceId = view.deviceId,
            name = view.name,
            fellWith = if (both) under.map { it.ref } else emptyList(),
        )
    }
}

/** Everything connected from one machine: the cached agent rows and the overview rows on that
 *  device (other than computer and cloud rows), after the view's own connected rows, keeping only
 *  those removed by revoking, de-duplicated on their ref. */
fun connectedFrom(view: ComputerView, m: AgentsModel): List<AgentRowView> {
    // Rows come from two places: cached agents that have a row, and the overview's rows. Either
    // may hold the same ref.
    val fromCache = m.agents.mapNotNull { it.row }
    val fromCard = m.overview?.rows ?: emptyList()
    // The view's own alsoConnected rows go first and skip the device and kind filters. Only the
    // REVOKE filter applies to them, and on a duplicate ref distinctBy keeps the view's row. For
    // example, a cached row R on this device plus R in alsoConnected yields one R, from
    // alsoConnected.
    return (fromCache + fromCard)
        .filter { it.computer?.deviceId.equals(view.deviceId, ignoreCase = true) }
        .filter { it.kind != RowKind.COMPUTER && it.kind != RowKind.CLOUD }
        .let { view.alsoConnected + it }
        .filter { it.actions.remove == RowRemove.REVOKE }
        .distinctBy { it.ref }
}

private fun computerHeadMessage() = "a computer, named"

private fun computerHeadSemantics(h: SemanticsPropertyReceiver) {
    h.heading()
}

/** The line that says how this computer is doing, and the one thing that moves it on: resume
 *  when paused, or a restart when the reason offers one and none is already under way. */
@Composable
fun ComputerLine(
    view: ComputerView,
    machine: FleetMachine,
    model: AgentsModel,
    launch: (suspend () -> Unit) -> Unit,
    api: ChiefApi,
) {
    // A reason the server marks as not shown is treated as no reason at all.
    val reason = view.reason?.takeIf { it.shown }
    when {
        // The branches are tried in order, so a paused computer shows Resume even when its reason
        // offers a restart.
        view.paused ->
            FixLine(
                reason = ComputerWords.pausedLine(machine),
                fixWords = "Resume",
            ) { launch { model.resumeComputer(api, view.deviceId, view.name) } }
        // The restart offer is hidden while a "restart:" key for this device is busy. The pending
        // or plain line shows instead.
        reason?.restartOffered == true &&
            "restart:${view.deviceId.lowercase()}" !in model.busy ->
            FixLine(
                reason = reason.words,
                fixWords = "Restart Chief there",
            ) { launch { ComputerLineRestartAction(model, api, view)() } }
        reason?.restartPending == true ->
            DetailLine("${reason.words} · restart asked")
        // Without a pause or a shown reason, the line falls back to when the computer was last
        // seen.
        reason != null -> DetailLine(reason.words)
        else -> DetailLine(ComputerWords.lastSeen(view))
    }
}

private fun cardRowMessage() = "a row is named"

/** The row is announced as one sentence made of its present parts. */
private fun cardRowSemantics(who: String, taken: String?, connected: String?, h: SemanticsPropertyReceiver) {
    h.contentDescription = listOfNotNull(who, taken, connected).joinToString(". ")
}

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
    // Device ids are compared without case. A system or setup with a null device id never counts
    // as on this computer.
    val here: (String?) -> Boolean = { id -> id.equals(view.deviceId, ignoreCase = true) }
    // Only local systems that aren't set aside are listed, so other systems on this device stay
    // off this card.
    val systems = model.systems.filter { it.local && !it.setAside && here(it.deviceId) }
    val setups = model.systemSetups.filter { here(it.deviceId) }
    // Case folded dedupe: "AMP" here and "amp" on the local list can be one agent.
    val agents = view.agentsHere.orEmpty().distinctBy { it.agentId.lowercase() }
    // The card is skipped entirely only when every source is empty. A known machine alone still
    // shows "The work it takes".
    if (work == null && machine == null && systems.isEmpty() && setups.isEmpty() && agents.isEmpty()) return
    AgentsCard {
        // The backup and auto-connect controls need the work view, so they are absent until
        // readWork has returned something.
        work?.let {
            ApiKeyBackup(it, busy, api.agentsPlace, send)
            AutoConnect(it, view.name, busy, api.agentsPlace, send)
        }
        // Finished systems and unfinished setups both open the same AddSystem route. Setups add a
        // "Finish setup" label.
        systems.forEach { system ->
            CardRow(
                system.systemName,
                ComputerWords.system(system),
                onClick = { model.push(AgentsRoute.AddSystem(system.system)) },
            )
        }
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
    // The disclosure's title comes from the view, and its content holds the can-do card, reports,
    // also-connected rows and the button.
    AgentsDisclosure(ComputerWords.diagnostics(view)) {
        AgentsCard { diagnosticsCard(view, p) }
        // Found tools are shown only after the assistant has reported at least once.
        view.assistant?.takeIf { it.hasReported }?.let { FoundHere(it) }
        // The "not usable" words appear only when ComputerWords gives some.
        ComputerWords.notUsable(view)?.let { ChiefText(it, ChiefType.small, color = p.textMuted) }
        machine?.let {
            AgentsGroupLabel("What it reports")
            AgentsCard { reportCard(it, p) }
        }
        if (view.alsoConnected.isNotEmpty()) {
            AgentsGroupLabel("Also connected from here")
            // Each also-connected row opens through the model, like the same row elsewhere in the
            // place.
            view.alsoConnected.forEach { row -> LinkRow(row) { model.openRow(row) } }
        }
        ChiefButton(
            {
                // The message is handed to changeWork with the check call. Whether it shows
                // depends on model.changeWork's answer, and a non-null answer also re-reads the
                // work.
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
    // Only present facts become lines, with appVersion preferred over version. For example, only a
    // version and 3 CLIs give a version line and "3 coding tools". With no facts at all, one
    // placeholder line is shown.
    listOfNotNull(
        machine.appVersion?.let { "Chief $it" } ?: machine.version?.let { "Chief $it" },
        machine.platform,
        machine.lastSeenAt?.let { "Last seen $it" },
        machine.clis.takeIf { it.isNotEmpty() }?.let { "${it.size} coding tools" },
    ).ifEmpty { listOf("It reports nothing yet.") }.forEach { ChiefText(it, ChiefType.small, colors.text) }
}

/**
 * Sheet with a computer's permissions: a list of parts, each opening its own view
 * (reach, sandboxed runs, shared folders and shell).
 */
@Composable
internal fun PermissionsSheet(
    view: ComputerView,
    detail: AgentDetail?,
    keys: GrantKeys,
    grantRead: Boolean,
    list: List<AgentKey>,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    act: (suspend () -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Chief.colors
    // Keyed on the device, so another computer starts again at the list.
    val deviceId = view.deviceId
    // The state holder itself is passed to PermissionsCards, so a card tap can switch the part
    // directly.
    var part = remember(deviceId) { mutableStateOf(PermissionsPart.LIST) }

    ChiefSheet(ComputerWords.permissionsOn(view.name), null, onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Every part except the list gets a Back button that returns to the list.
            if (part.value != PermissionsPart.LIST) {
                ChiefButton({ part.value = PermissionsPart.LIST }, ButtonKind.QUIET, true) {
                    ChiefText("Back", ChiefType.compact, Chief.colors.text)
                }
            }
            when (part.value) {
                PermissionsPart.LIST -> AgentsCard {
                    PermissionsCards(view, keys, list, grantRead, part)
                }
                PermissionsPart.SHARED -> SharedPart(view, links, api)
                PermissionsPart.REACH -> {
                    // Reach needs both the agent and its grant.
                    val agentId = view.agentId?.takeIf { detail?.grant != null }
                    if (agentId != null) {
                        Reach(
                            agentId,
                            view.name,
                            keys,
                            word = null,
                            assumeAll = false,
                            asksFirst = null,
                            list,
                            model,
                            api,
                            act,
                        )
                    } else {
                        // Without both an agent id and a grant, reach shows only the label and a
                        // note built from grantRead.
                        AgentsGroupLabel("Connections it can reach", null)
                        AgentsCard {
                            GrantReadNote(grantRead, c)
                        }
                    }
                }
                // A computer with no sandbox shows just the Back button in this part.
                PermissionsPart.SANDBOX -> view.sandbox?.let { SandboxedRuns(it, view.name) }
            }
        }
    }
}

/**
 * Shared folders and shell of a computer, the agents' trusted folders on it and its
 * synced folders.
 */
@Composable
fun SharedPart(view: ComputerView, links: AgentsLinks, api: ChiefApi) {
    val c = Chief.colors
    val shared = view.shared
    AgentsGroupLabel("Shared folders & shell", null)
    AgentsCard {
        (shared?.folders ?: emptyList()).forEach { cap ->
            CardRow(cap.label, cap.folders.joinToString(", ").takeIf { it.isNotEmpty() }) {
                links.openCap(cap.capId)
            }
        }
        // This note covers both a missing shared block and an empty folder list.
        if (shared?.folders.isNullOrEmpty()) {
            ChiefText(
                "No folder is shared from here. You make a folder's cap yourself.",
                ChiefType.small,
                c.textSecondary,
            )
        }
        // State first, in its own color; what it stands for second, underneath.
        // Without shell words from the computer, a plain notice stands in.
        val words = shared?.shellWords ?: "Chief couldn't read this just now."
        // The words split at the first ": ". For example, "Off: runs nothing" gives the label
        // "Off" and the description "runs nothing". Words without ": " become the label alone, as
        // the fallback notice does.
        val label = words.substringBefore(": ")
        val described = words.substringAfter(": ", missingDelimiterValue = "")
        // Only the exact state "on" counts as on. A null state or any other value shows "Shell is
        // off".
        val on = shared?.shellState == "on"
        ChiefText(
            if (on) "Shell is on · Outside Chief's control" else "Shell is off",
            ChiefType.compact,
            color = if (on) c.warning else c.text,
        )
        // The label gets a trailing colon only when a description follows it.
        ChiefText(
            if (described.isEmpty()) label else "$label:",
            ChiefType.small,
            c.textSecondary,
        )
        if (described.isNotEmpty()) {
            // The description is selectable, so it can be copied.
            SelectionContainer {
                ChiefText(
                    described,
                    ChiefType.compact,
                    c.text.copy(alpha = 0.85f),
                )
            }
        }
    }

    // Folders ChatGPT trusts for agents' work on this computer, shown by path.
    if (view.agentFolders.isNotEmpty()) {
        // The heading and card are drawn only when there is at least one folder.
        AgentsGroupLabel("Agents' folders here", null)
        AgentsCard {
            view.agentFolders.forEach { path ->
                ChiefText(path, ChiefType.small, c.text)
            }
            ChiefText(
                "ChatGPT runs an agent's work here only in a folder it trusts.",
                ChiefType.small,
                c.textSecondary,
            )
        }
    }

    // Synced folders are always appended, whatever the shared block holds.
    SyncedFoldersSection(deviceId = view.deviceId, api = api)
}

// This file holds part of the agents computer page: the card that lists the
// sandboxed runs and the agents lent out from each sandbox.
@Composable
fun SandboxedRuns(sandbox: ComputerSandbox, name: String) {
    // The summary words need a non-empty computer name, checked through pre.
    pre(name.isNotEmpty()) { "a computer, by name" }
    val colors = Chief.colors
    AgentsGroupLabel("Sandboxed runs")
    AgentsCard {
        ChiefText(ComputerWords.sandbox(sandbox, name), ChiefType.small, colors.textSecondary)
        // The empty hint appears only when the sandbox is available. An unavailable sandbox with
        // nothing lent shows just the summary line.
        if (sandbox.lent.isEmpty() && sandbox.available) {
            ChiefText(
                "Nothing is lent from here, sandboxed, yet. Add an agent to a space " +
                    "at Full computer to lend it.",
                ChiefType.small, colors.textMuted,
            )
        }
        // Each lent agent gets its label and a second line from ComputerWords.lent, in the
        // server's order.
        sandbox.lent.forEach { agent ->
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText(agent.label, ChiefType.compact, colors.text)
                ChiefText(ComputerWords.lent(agent), ChiefType.small, colors.textSecondary)
            }
        }
    }
}
