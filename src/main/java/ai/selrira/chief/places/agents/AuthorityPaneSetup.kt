package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState

/** Records the standing authority cap through the agent setup call, then clears the lowered
 *  choice. */
internal suspend fun authorityPaneSetup(
    page: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model: AgentsModel,
    title: String,
    value: String,
    lowered: MutableState<String?>
) {
    page.setup(api, summary, model, "Standing authority: $title") {
        it.capCeiling = value
    }
    // Cleared once setup returns, whatever the outcome, unlike the raise path, which checks the
    // notice.
    lowered.value = null
}
