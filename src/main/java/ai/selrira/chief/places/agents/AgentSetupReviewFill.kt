/*
 * Calls the agents place's fillSetupDraft for a shown review.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.fillSetupDraft
import ai.selrira.chief.client.places.agentsPlace

/**
 * The expression body gives the caller fillSetupDraft's result directly.
 */
internal suspend fun fillReview(api: ChiefApi, shown: AgentSetupReview) =
    api.agentsPlace.fillSetupDraft(shown)
