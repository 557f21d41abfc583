/*
 * Makes the same AgentPageModel.load call as the first loader, with the same arguments.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun spacesCardLoadSecond(model: AgentPageModel, api: ChiefApi, summary: AgentSummary) {
    model.load(api, summary)
}
