package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellCounts
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.FootLink
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.PageFoot
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.UndoSnackbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import androidx.compose.runtime.MutableState

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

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
