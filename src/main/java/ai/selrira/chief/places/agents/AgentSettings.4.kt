package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Editor for the agent's runs-per-day limit; a null value means no limit.
@Composable
fun LimitPane(page: AgentPageModel, model: AgentsModel, api: ChiefApi, agent: AgentSummary, done: () -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val limits = page.detail?.limits ?: emptyMap()
    // Captured once on first composition and not keyed to page.detail, so a later reload does not
    // reset this baseline; Save compares against it.
    val saved: Int? = remember { limits["cycles_per_day"] }
    val runsState = remember { mutableStateOf(saved) }
    var runs by runsState
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.CenterVertically) {
        // A missing limit counts as 0 here, so the minus step is disabled with no limit and never
        // goes below 1.
        StepButton("−", "Fewer runs a day", (runs ?: 0) > 1) { runs = runs?.minus(1) }
        ChiefText(runs?.let { AdvancedWords.runs(it) } ?: "No limit", ChiefType.uiStrong, colors.text, Modifier.weight(1f))
        // Stepping up from no limit starts at 1; the stepper stops at 500.
        StepButton("+", "More runs a day", (runs ?: 0) < 500) { runs = (runs ?: 0) + 1 }
    }
    // Switching a limit on always starts at 1, and switching it off drops the stepped value.
    ChiefButton({ runs = if (runs == null) 1 else null }, ButtonKind.QUIET, true) { ButtonText(if (runs == null) "Set a limit" else "No limit") }
    ChiefText("Dollar spend is recorded, not a hard cap on every run.", ChiefType.small, colors.textMuted)
    // Only failed notices are shown, and they are selectable.
    page.notice?.takeIf { !it.ok }?.let { note -> SelectionContainer { ChiefText(note.words, ChiefType.small, colors.danger) } }
    val save: () -> Unit = { scope.launch { limitPaneSave(limits, page, api, agent, model, done, runsState) } }
    // Save is enabled only when the value differs from that baseline, no "edit" is in flight, and
    // a revision is known.
    ChiefButton(save, ButtonKind.PRIMARY, false, true, runs != saved && "edit" !in page.busy && page.detail?.revision != null) { ButtonText("Save") }
}
