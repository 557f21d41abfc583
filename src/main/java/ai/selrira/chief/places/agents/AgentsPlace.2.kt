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
import ai.selrira.chief.theme.MenuAction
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

import kotlinx.coroutines.launch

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
            label = "Add",
            icon = ChiefIcon.PLUS,
            look = authorId,
            onClick = { addAgent(model) },
        )
    // Whether the agents have been read; handed to the pause and resume links.
    val resumableAll = model.phase == AgentsPhase.LOADED
    // The overview's flag wins whenever an overview exists. Only without one does the fleet state
    // decide, and a missing fleet counts as not paused, so "Pause all" shows.
    val pausedFleet = overview?.pausedAll ?: (model.fleet?.isPaused() == true)
    val linksNav =
        listOf(
            FootLink("Session history ›", onClick = { openSessionHistory(openPlace) }),
            FootLink("Messages ›", onClick = { openMessages(openPlace) }),
            if (pausedFleet) {
                FootLink("Resume all", onClick = { resumeAll(resumableAll, scope, model, api) })
            } else {
                // Pause all only raises the confirming dialog. Resume all, above, acts at once
                // with no question asked.
                FootLink("Pause all", onClick = { pauseAll(resumableAll, pauseAsking) })
            },
        )
    val menu =
        listOf(
            MenuAction("Agent settings", onClick = { openAgentSettings(model) }),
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
            PlaceHeader(place = Place.AGENTS, action = header, menuActions = menu)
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
                            onTry = { scope.launch { loadAgents(model, api) } },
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
            onConfirm = { revisit -> confirmPauseAll(scope, model, api, revisit) },
        )
    }
}
