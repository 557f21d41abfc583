package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsAttention
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.UndoSecond
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
