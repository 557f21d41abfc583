/*
 * Fetches the owner's access review for one agent, keyed by that agent's reference.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentAccessReview

internal suspend fun computerAccessPaneRead(
    api: ChiefApi,
    agent: AgentSummary,
) = api.owner.agentAccessReview(agent.reference)
