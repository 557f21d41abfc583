package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.DetailLine
import ai.selrira.chief.theme.FixLine
import ai.selrira.chief.theme.UndoSecond
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

/** Holds the removal of a computer so it can be undone. When anything is connected from it, a
 *  second choice also signs that out. */
fun holdRemoveComputer(view: ComputerView, m: AgentsModel, api: ChiefApi) {
    // Requires a device id in UUID form.
    pre(AgentsPlaceApi.isUuid(view.deviceId)) { "a computer, by its device id" }
    val under = connectedFrom(view, m)
    // The second choice is offered only when something would go with the computer.
    val following =
        if (under.isEmpty()) null
        else UndoSecond(
            title = "Also sign it out",
            chosenWords = "what's connected from there goes too",
        )
    // The connected refs are gathered when the hold is made and go to removeComputer only when
    // both choices were taken.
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
    val fromCache = m.agents.mapNotNull { it.row }
    val fromCard = m.overview?.rows ?: emptyList()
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
    // A reason not marked shown counts as none, which leaves the last-seen line.
    val reason = view.reason?.takeIf { it.shown }
    when {
        // Paused wins over any reason.
        view.paused ->
            FixLine(
                reason = ComputerWords.pausedLine(machine),
                fixWords = "Resume",
            ) { launch { model.resumeComputer(api, view.deviceId, view.name) } }
        // The busy key uses the lowercased id, so a restart already under way hides the button
        // whatever the id's case; the line then falls to the pending or plain reason.
        reason?.restartOffered == true &&
            "restart:${view.deviceId.lowercase()}" !in model.busy ->
            FixLine(
                reason = reason.words,
                fixWords = "Restart Chief there",
            ) { launch { ComputerLineRestartAction(model, api, view)() } }
        reason?.restartPending == true ->
            DetailLine("${reason.words} · restart asked")
        reason != null -> DetailLine(reason.words)
        else -> DetailLine(ComputerWords.lastSeen(view))
    }
}

private fun cardRowMessage() = "a row is named"

/** The row is announced as one sentence made of its present parts. */
private fun cardRowSemantics(who: String, taken: String?, connected: String?, h: SemanticsPropertyReceiver) {
    // Missing parts drop out, so who, null, connected reads "who. connected".
    h.contentDescription = listOfNotNull(who, taken, connected).joinToString(". ")
}
