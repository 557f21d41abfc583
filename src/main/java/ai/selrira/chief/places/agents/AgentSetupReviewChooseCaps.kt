/*
 * Asks the agents place for the candidateCaps of one organization id and returns that result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.candidateCaps
import ai.selrira.chief.client.places.agentsPlace

internal suspend fun chooseCaps(
    api: ChiefApi,
    orgId: String,
) = api.agentsPlace.candidateCaps(orgId)
