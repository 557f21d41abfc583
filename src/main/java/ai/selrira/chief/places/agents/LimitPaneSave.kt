package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState

/** Saves the work-limit pane: turns the entered runs per day into the
 * `cycles_per_day` cap — blank means no cap — and closes the pane once the
 * save succeeds. */
internal suspend fun limitPaneSave(
    configured: Map<String, Number>,
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    done: () -> Unit,
    runs: MutableState<Int?>,
) {
    // A copy keeps every other configured limit as it was; only the per-day cap is changed.
    val limits = configured.toMutableMap()
    val typed = runs.value
    // Fractions are truncated, so 2.9 runs saves as 2.
    if (typed != null) limits["cycles_per_day"] = typed.toInt()
    else limits.remove("cycles_per_day")
    page.saveSettings(AgentEdit(budget = limits.toMap()), api, agent, model)
    if (page.notice?.ok == true) done()
}
