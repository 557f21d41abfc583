/*
 * Calls the agents place's dropSetupDraft for a shown review.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.dropSetupDraft
import ai.selrira.chief.client.places.agentsPlace

/**
 * The block body discards the call's result, so this returns Unit.
 */
internal suspend fun dropReview(api: ChiefApi, shown: AgentSetupReview) {
    api.agentsPlace.dropSetupDraft(shown)
}
