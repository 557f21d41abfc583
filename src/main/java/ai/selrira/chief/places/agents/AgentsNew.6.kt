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
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var setups by remember { mutableStateOf(false) }

    // Outside a space, fetch the add choices once unless the model already keeps them.
    LaunchedEffect(api.server, space) {
        // Inside a space the add choices are never fetched; once kept in the model, reopening the
        // page or changing server does not refetch them.
        if (space != null || model.addKept != null) return@LaunchedEffect
        // Any result other than Got keeps nothing, so the fetch runs again when the server or
        // space changes.
        val chosen = placeAttempt { add.attempt() } as? PlaceRead.Got ?: return@LaunchedEffect
        model.keepAdd(chosen.got)
    }

    // Null until the add choices are kept, so the setup rows first render without it.
    val deriving = model.addKept?.harnessComputer()
    // Remembered per model so the cancel callback keeps the same identity across recompositions.
    val cancel = remember(model) { { clearKeptChoice(model) } }
    CreateFrame(
        dismiss = "✕ Cancel",
        badge = "New agent · 1 of 2",
        dismissOfNew = cancel,
        head = {
            val failure = problem
            if (failure != null) AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), failure)
            ChiefButton(
                onClick = {
                    scope.launch {
                        // While busy, Send and the chips are disabled, so a second add cannot
                        // start mid-request.
                        busy = true
                        // Clear the previous error before retrying so an old message is not shown
                        // beside a new attempt.
                        problem = null
                        val added = placeAttempt { api.addAgent(space, model.newAgentWords) }
                        if (added is PlaceRead.Got) model.openAdded(added.got) else problem = "Could not add that agent."
                        // Reset on both outcomes, which re-enables Send and the starter chips.
                        busy = false
                    }
                },
                kind = ButtonKind.PRIMARY,
                fillWidth = true,
                enabled = !busy && !model.newAgentWords.isBlank(),
            ) {
                Text(if (busy) "Working…" else "Send")
            }
        },
        body = {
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
                autoFocus = true,
                header = "What should it do?"
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top
            ) {
                // A chip replaces the whole text rather than appending to it.
                NewAgentWords.CHIPS.forEach { (label, words) ->
                    StarterChip(label, !busy) { model.newAgentWords = words }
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
