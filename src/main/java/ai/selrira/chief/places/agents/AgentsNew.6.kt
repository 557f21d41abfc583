package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AddAgentApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ─── the place ────────────────────────────────────────────────────────────────────────────────────────────

/**
 * The New agent page: the agent's mission in plain words with starter chips below it, and, when no
 * space is given, the setups for connecting an agent the user already has. A space being viewed
 * arrives as [space].
 */
@Composable
fun NewAgentPage(model: AgentsModel, api: ChiefApi, space: String?) {
    // A non-null space must be a valid agent space id; null means the page is opened outside any
    // space.
    pre(space == null || AgentSpace.isId(space)) { "space must be an agent space id" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val add = remember(api) { AddAgentApi(api.tools) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    var setups by remember { mutableStateOf(false) }

    // Outside a space, fetch the add choices once unless the model already keeps them.
    LaunchedEffect(api.server, space) {
        // Inside a space the add choices are never fetched; once kept in the model, reopening the
        // page or changing server does not refetch them.
        if (space != null || model.addKept != null) return@LaunchedEffect
        // Any result other than Got keeps nothing, so the fetch runs again when the server or
        // space changes.
        val chosen = placeAttempt { add.choices(null) } as? PlaceRead.Got ?: return@LaunchedEffect
        model.keepAdd(chosen.got)
    }

    // Null until the add choices are kept, so the setup rows first render without it.
    val deriving = model.addKept?.harnessComputer()
    // Remembered per model so the cancel callback keeps the same identity across recompositions.
    val cancel = remember(model) { { newAgentPageLambda31Lambda30(model) } }
    CreateFrame(
        leaveWords = "✕ Cancel",
        step = "New agent · 1 of 2",
        leave = cancel,
        pinned = {
            val failure = problem.value
            if (failure != null) AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), failure)
            ChiefButton(
                onClick = {
                    // While busy, Send and the chips are disabled, so a second build cannot start
                    // mid-request; the build drafts the words, fills the draft and opens its review.
                    scope.launch { buildNewAgent(model, busy, problem, api, space) }
                },
                kind = ButtonKind.PRIMARY,
                fullWidth = true,
                enabled = !busy.value && !model.newAgentWords.isBlank(),
            ) {
                Text(if (busy.value) "Working…" else "Send")
            }
        },
        content = {
            ChiefText(
                "What should it do?",
                ChiefType.title,
                colors.text,
                Modifier.semantics { heading() }
            )
            ChiefText(
                "Say it in plain English. Chief fills in the schedule, access, and computer for you to review.",
                ChiefType.small,
                colors.textSecondary
            )
            ChiefField(
                value = model.newAgentWords,
                onValueChange = { model.newAgentWords = it.take(40000) },
                placeholder = "Example: Every weekday at 6pm, summarize what happened today and post it in my space.",
                modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                singleLine = false,
                label = "What should it do?"
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top
            ) {
                // A chip replaces the whole text rather than appending to it.
                NewAgentWords.CHIPS.forEach { (label, words) ->
                    StarterChip(label, !busy.value) { model.newAgentWords = words }
                }
            }
            if (space == null) {
                ChiefText(
                    "Or connect one you already have",
                    ChiefType.label,
                    colors.textMuted,
                    Modifier.padding(top = Tokens.Space.S3).semantics { heading() }
                )
                ManageList(listOf(0, 1)) { row ->
                    NewAgentSetupRow(row, deriving, model) { setups = true }
                }
            }
        },
    )
    if (setups) {
        // The sheet closes on dismiss, on its Close button, or when a setup in the list is chosen.
        AgentsSheet({ setups = false }) {
            AgentsSheetHeader("Hermes, OpenClaw, Claude, ChatGPT", "Close") { setups = false }
            ManageList(listOf(0, 1)) { row ->
                NewAgentSetupList(row, model) { setups = false }
            }
        }
    }
}

/** A way to connect an agent you already have: one running on your computers (row 0), or an agent
 *  system or app (row 1), which opens the list of those. */
@Composable
private fun NewAgentSetupRow(row: Int, deriving: String?, model: AgentsModel, openSetups: () -> Unit) {
    if (row == 0) {
        PageRow(
            title = "Agents you already run",
            subtitle = deriving?.let { NewAgentWords.foundOn(it) } ?: "Claude Code, Codex and sessions on your computers",
            onClick = { model.push(AgentsRoute.Add) },
        )
    } else {
        PageRow(title = "Hermes, OpenClaw, Claude, ChatGPT", subtitle = "An agent system, an app or another agent", onClick = openSetups)
    }
}

/** The setups in the sheet: an agent system's gateway (row 0), or an app or another agent (row 1). */
@Composable
private fun NewAgentSetupList(row: Int, model: AgentsModel, close: () -> Unit) {
    val (title, route) = if (row == 0) "Hermes or OpenClaw" to AgentsRoute.Where(AgentPlace.GATEWAY)
    else "Claude, ChatGPT or another agent" to AgentsRoute.AddApp()
    PageRow(title = title, onClick = {
        close()
        model.push(route)
    })
}
