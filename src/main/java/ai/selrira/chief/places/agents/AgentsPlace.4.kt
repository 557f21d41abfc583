package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.UndoSnackbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier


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
