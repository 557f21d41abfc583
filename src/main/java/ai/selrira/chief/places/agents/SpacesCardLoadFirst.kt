/*
 * Loads the agent page model for the given summary through AgentPageModel.load.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun spacesCardLoadFirst(model: AgentPageModel, api: ChiefApi, summary: AgentSummary) {
    model.load(api, summary)
}
