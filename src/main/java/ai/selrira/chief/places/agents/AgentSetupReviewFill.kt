package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.fillSetupDraft
import ai.selrira.chief.client.places.getAgentsPlace

/**
 * Returns whatever fillSetupDraft yields, and no state is updated here.
 */
private suspend fun fillReview(api: ChiefApi, shown: AgentSetupReview) =
    api.getAgentsPlace().fillSetupDraft(shown)
