package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.candidateCaps
import ai.selrira.chief.client.places.getAgentsPlace

/**
 * Returns candidateCaps for orgId directly, with no filtering here.
 */
private suspend fun chooseCaps(
    api: ChiefApi,
    orgId: String,
) = api.getAgentsPlace().candidateCaps(orgId)
