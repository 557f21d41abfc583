package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentAllowDecision

/**
 * Decide from the Allow-agent sheet. A non-null result dismisses the sheet; otherwise it stays open.
 */
suspend fun allowAgentSheetDecide(model: AgentsModel, decision: AgentAllowDecision, api: ChiefApi, dismiss: () -> Unit) {
    val result = model.allow(decision, api)
    // A null result from allow leaves the sheet open. Dismiss runs only for a non-null result.
    if (result != null) dismiss()
}
