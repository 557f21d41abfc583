package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.dropSetupDraft
import ai.selrira.chief.client.places.getAgentsPlace

/**
 * This returns Unit, so any result of dropSetupDraft is discarded.
 */
private suspend fun dropReview(api: ChiefApi, shown: AgentSetupReview) {
    api.getAgentsPlace().dropSetupDraft(shown)
}
