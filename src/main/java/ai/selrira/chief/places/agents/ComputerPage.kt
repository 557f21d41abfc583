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

@Composable
fun ComputerPage(
    deviceId: String,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    title: String = "Agents",
) {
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
    // Keyed on deviceId, so opening another computer starts its work empty and reading again.
    var work by remember(deviceId) { mutableStateOf<WorkView?>(null) }
    var workReading by remember(deviceId) { mutableStateOf(true) }

    // Reads the computer from the server; a failed read is kept to show.
    suspend fun read() {
        // Clearing the failure first makes a retry on an unread page show "Reading your computer…"
        // again instead of the old error.
        failure = null
        grantRead = false
        val r = api.agentsPlace.readComputer(deviceId)
        // Every field is replaced from this one answer, so the computer, gaps, detail, keys and
        // grant flag always come from the same read.
        computer = r.computer
        gaps = r.gaps
        detail = r.detail
        keys = r.keys
        failure = r.failure
        grantRead = r.grantRead
    }

    // Restarts whenever deviceId changes. The computer is read before the work, so the work stays
    // "reading" until both calls return.
    LaunchedEffect(deviceId) {
        read()
        // A failed read of the work keeps what was there.
        model.readWork(api, deviceId)?.let { work = it }
        // Cleared even when the work read gives nothing, so the section stops waiting and keeps
        // its earlier value.
        workReading = false
    }

    val view = computer
    if (view == null) {
        // Until the computer is read, name it from the overview when it's named there.
        val known = model.overview?.allComputers
            ?.firstOrNull { it.deviceId.equals(deviceId, ignoreCase = true) }?.name ?: "Your computer"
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
        // Nothing below runs until a computer has been read, because the menu, sections and sheets
        // all need the view.
        return
    }

    // Runs a change, then reads the computer again.
    val act: (suspend () -> Unit) -> Unit = { step ->
        scope.launch {
            // The computer is read again only after the change returns, so the page shows the
            // server's state rather than a guess.
            step()
            read()
        }
    }
    // Changes where this computer's work runs and shows what the server answers.
    val changeWork: (String, suspend () -> Unit) -> Unit = { said, call ->
        scope.launch { model.changeWork(api, deviceId, said, call)?.let { model.readWork(api, deviceId)?.let { work = it } } }
    }

    val busy = model.busy
    // Busy keys use the lowercased id, so they match however deviceId is cased. For example, "ABC"
    // and "abc" both give "work:abc".
    val myDevice = deviceId.lowercase()
    // While a work change for this computer is in flight, this flag goes to every section that
    // changes where work runs.
    val reassigning = "work:$myDevice" in busy
    // One sheet at a time.
    var sheet by remember { mutableStateOf(ComputerSheet.NONE) }
    val openPlace = LocalOpenPlace.current
    val mine = model.machine(deviceId)
    // A paused computer shows as paused whatever its status words say.
    val status = if (view.paused) ChiefStatus.PAUSED else ChiefStatus.computer(view.status.words)
    // The title is used only when the server sends a title line; otherwise the computer's name is
    // shown.
    val machineTitle = if (view.titleLine != null) view.title else view.name
    val chiefId = view.agentId
    // Chief can be renamed only when the server allows it and its agent id is a UUID.
    val renameChief = chiefId?.takeIf {
        view.renameChief && AgentsPlaceApi.isUuid(it)
    }
    // Pausing and resuming are disabled while the "machine:" key for this computer is busy.
    val renaming = "machine:$myDevice" in model.busy
    val grantKeys = GrantKeys(detail)
    val menu = buildList {
        if (view.paused) {
            add(MenuAction(ComputerWords.resume(view.name), enabled = !renaming) {
                act { model.resume(api, deviceId, view) }
            })
        } else add(MenuAction("Pause Chief…", enabled = !renaming) { sheet = ComputerSheet.PAUSE })
        add(MenuAction("Rename", enabled = "rename:$myDevice" !in model.busy) {
            sheet = ComputerSheet.RENAME
        })
        // The busy key for renaming Chief uses the lowercased agent id, not the device id.
        if (renameChief != null) add(MenuAction("Rename Chief", enabled = "rename:${renameChief.lowercase()}" !in model.busy) {
            sheet = ComputerSheet.RENAME_CHIEF
        })
        add(MenuAction("Session history") {
            model.openSessions(view, openPlace)
        })
        // This entry is offered only when there is an agent id and its connection is paused.
        view.agentId?.takeIf { view.agentPaused }?.let { agentId ->
            add(MenuAction("Resume its connection") {
                act { model.resumeAgent(api, agentId, view) }
            })
        }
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
            for (note in gaps) AgentsNote(AgentsNoteTone.QUIET, PlaceIcon.of(ChiefIcon.INFO), note)

            // After an earlier good read, a later failure keeps the page and shows the error above
            // it.
            failure?.let { error ->
                AgentsNote(
                    AgentsNoteTone.BAD,
                    PlaceIcon.of(ChiefIcon.ALERT),
                    error.message,
                    actionTitle = "Try again",
                    action = { scope.launch { read() } },
                )
            }

            ComputerHead(view, machineTitle, status, work, mine, model, act, api)

            // Warn when the app on this computer is behind the published version.
            mine?.let { named ->
                val behind = MachineVersion.state(named.appVersion ?: named.version, named.platform, model.published)
                    ?.takeIf { it.isBehind }
                // Nothing is shown when the version state is unknown or not behind.
                if (behind != null) {
                    ChiefText(MachineVersion.line(behind, named.platform), ChiefType.small, colors.warning)
                }
            }

            chiefId?.takeIf { view.agentPaused }?.let { paused ->
                AgentsNote(
                    AgentsNoteTone.WARN,
                    PlaceIcon.PAUSE,
                    "Its connection is paused: Chief's turns here can't use Chief's tools or caps until you resume it.",
                    actionTitle = "Resume",
                    action = { act { model.resumeAgent(api, paused, view) } },
                )
            }

            EngineOrder(work, workReading, reassigning, api.agentsPlace, changeWork)

            CodingTools(view, work, mine, reassigning, model, api, changeWork) { sheet = ComputerSheet.WORK }

            AgentsCard {
                CardRow("Permissions & sharing", ComputerWords.permissions(view, grantKeys, grantRead), ComputerWords.reachesAll(view, grantKeys)) { sheet = ComputerSheet.PERMISSIONS }
            }

            Diagnostics(view, mine, model, reassigning, api, changeWork)
        }
    }

    when (sheet) {
        ComputerSheet.PAUSE -> {
            val name = view.name
            // 86_400 is 24 × 3600 seconds, and 604_800 is 7 × 86_400.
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
        ComputerSheet.RENAME -> AgentTextSheet(
            title = "Rename ${view.name}",
            prompt = "What you call this computer, as your agents and this page show it. At most 80 characters.",
            initial = view.name,
            limit = 80,
            actionTitle = "Save name",
            dismiss = { sheet = ComputerSheet.NONE },
            perform = { name -> act { model.setMachineName(api, deviceId, name) } },
        )
        // Shows nothing when Chief can't be renamed.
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
        // Shows nothing when this computer isn't in the model's machines.
        ComputerSheet.WORK -> mine?.let { machine ->
            WorkSheet(machine, view.name, model, api, act) { sheet = ComputerSheet.NONE }
        }
        ComputerSheet.PERMISSIONS -> {
            PermissionsSheet(view, detail, grantKeys, grantRead, keys, model, api, links, act) {
                sheet = ComputerSheet.NONE
            }
        }
        ComputerSheet.NONE -> Unit
    }
}

/** Remove on a computer's menu: held for undo while the page goes back. */
private fun removeMachine(view: ComputerView, model: AgentsModel, api: ChiefApi) {
    holdRemoveComputer(view, model, api)
    model.pop()
}
