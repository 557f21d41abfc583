/*
 * Forwards an add-to-space request to the page model's changeSpace, passing the space's id, a true
 * flag, the API client and agent.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary

/** Puts [agent] into [space] through [page]. */
suspend fun addToSpaceChange(
    page: AgentPageModel,
    space: AgentSpace,
    api: ChiefApi,
    agent: AgentSummary
) {
    page.changeSpace(space.spaceId, true, api, agent)
}
