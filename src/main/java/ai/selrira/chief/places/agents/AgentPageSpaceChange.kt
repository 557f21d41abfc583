/*
 * Calls the model's changeSpace with the space's id, false, the api and the summary.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary

suspend fun AgentPageModel.agentPageSpaceChange(space: AgentSpace, api: ChiefApi, summary: AgentSummary) = changeSpace(space.spaceId, false, api, summary)
