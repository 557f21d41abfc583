package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.candidateCaps
import ai.selrira.chief.client.places.managed

/**
 * Offer the caps the agent can be given, looked up for the org of its managed state, if any.
 */
internal suspend fun giveAccessCandidateCaps(
    api: ChiefApi,
    page: AgentPageModel,
): List<CandidateCap> = api.agentsPlace.candidateCaps(page.detail?.managed?.orgId)
