package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedSetupChange

/** Run the page setup for one capability change; open the page it returns, if any. */
internal suspend fun spacesCapsChangeSetup(
    model: AgentPageModel, api: ChiefApi, summary: AgentSummary, app: AgentsModel, message: String,
    done: (ManagedSetupChange) -> Unit, onSetup: (String) -> Unit,
) {
    // When setup returns null, no page is opened and onSetup is not called.
    model.setup(api, summary, app, message, done)?.let(onSetup)
}
