package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.spaces.EditAgentSheet
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.shell.LocalAddCap
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Lists the caps the agent could use but doesn't hold yet, lets the user
// pick which ones it gets, and saves them.
@Composable
fun GiveAccessPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val addCap = LocalAddCap.current
    val storeCaps = page.detail?.capCards.orEmpty()
    // All four states are remembered per agent id, so opening another agent starts with no
    // candidates, no picks and no failure.
    var candidates by remember(agent.id) { mutableStateOf<List<CandidateCap>?>(null) }
    var failed by remember(agent.id) { mutableStateOf(false) }
    var picked by remember(agent.id) { mutableStateOf<Set<String>>(emptySet()) }
    var tries by remember(agent.id) { mutableStateOf(0) }
    // Keyed on the agent and the retry count, so "Look again" only has to bump tries to run the
    // read again; failed is cleared first so the note gives way while the new read is in flight.
    LaunchedEffect(agent.id, tries) {
        failed = false
        // Captured before the read so it can still be asked whether this effect is active after
        // the read has thrown.
        val context = currentCoroutineContext()
        val read = try {
            placeAttempt { giveAccessCandidateCaps(api, page) }
        } catch (e: Throwable) {
            // a read that breaks off still shows as failed while the pane is alive
            try {
                // Errors that Boundary.fails accepts mark the pane failed, but only while the
                // effect is still active. The error is always thrown on afterwards.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) failed = true
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancel: CancellationException) {
                if (context.isActive) {
                    try {
                        failed = true
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
        }
        when (read) {
            // a failed read shows the words and a way to try again, never a
            // quiet empty, so "nothing to give" can only mean the truth
            is PlaceRead.Got -> candidates = read.got
            is PlaceRead.Failed -> failed = true
        }
    }
    // caps the agent already holds are left out of the choice
    val storeIds = storeCaps.map { it.capId }.toSet()
    // Rebuilt on every recomposition. With candidates a, b, c and held caps b, the choice is a, c.
    val startNew = candidates
        .orEmpty()
        .filterNot { it.capId in storeIds }
    val busy = page.busy.contains("setup")
    // Picks are checked against startNew again at tap time. If a and b are picked and b is now
    // held, only a is saved. If nothing is left, or a save is running, no save starts.
    val onGive = {
        val chosen = startNew.filter { it.capId in picked }
        if (chosen.isNotEmpty() && !busy) {
            scope.launch {
                giveAccessSetup(chosen, page, api, agent, model, openPage, done, storeCaps)
            }
        }
    }
    when {
        // failed is checked before candidates == null, so a failed first read shows the retry note
        // instead of a loading text. During a retry, candidates from an earlier read stay on
        // screen.
        failed -> AgentsNote(
            AgentsNoteTone.WARN,
            PlaceIcon.of(ChiefIcon.ALERT),
            "Chief couldn't read what it could use.",
            actionTitle = "Look again",
            action = { tries += 1 },
        )
        candidates == null -> ChiefText(
            "Reading what it could use…",
            ChiefType.small,
            colors.textSecondary,
        )
        startNew.isEmpty() -> ChiefText(
            "Nothing more to give it here. Make a cap, then come back to give it.",
            ChiefType.small,
            colors.textSecondary,
        )
        else -> {
            for (cap in startNew) {
                CapChoiceCard(
                    cap.title,
                    cap.from,
                    cap.operations,
                    picked.contains(cap.capId),
                    { on -> picked = if (on) picked + cap.capId else picked - cap.capId },
                )
            }
            ChiefButton(
                onClick = onGive,
                kind = ButtonKind.PRIMARY,
                fullWidth = true,
                enabled = picked.isNotEmpty() && !busy,
            ) {
                ButtonText(if (busy) "Saving…" else "Give it these")
            }
        }
    }
    // only a failed save speaks here
    page.notice?.takeIf { !it.ok }?.let { failure ->
        AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), failure.words)
    }
    // making a new cap stays one tap away from the picker
    ChiefButton(
        onClick = { addCap() },
        kind = ButtonKind.QUIET,
        compact = true,
    ) {
        ButtonText("Add a cap")
    }
}

@Composable
fun InSpacePane(
    row: AgentRow,
    spaceId: String,
    done: () -> Unit,
) {
    // Without a spaces model the pane draws nothing.
    val model = LocalSpacesModel.current ?: return
    EditAgentSheet(
        spaces = model,
        space = spaceId,
        ref = row.agent.id.lowercase(),
        name = row.agent.name,
        inPlace = true,
        close = done,
    )
}
