package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState

/** Records the standing authority cap through the agent setup call; the raise pane closes only
 *  when the resulting notice reports success. */
internal suspend fun authorityPaneRaise(
    page: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model: AgentsModel,
    title: String,
    value: String,
    raising: MutableState<String?>
) {
    page.setup(api, summary, model, "Standing authority: $title") {
        it.capCeiling = value
    }
    // A failed or missing notice leaves raising set, so the raise pane stays open for another try.
    if (page.notice?.ok == true) raising.value = null
}
