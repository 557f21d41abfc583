/*
 * Hands a shown setup review and the current full-access confirmation to the agents place's
 * applySetupDraft call.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.applySetupDraft
import ai.selrira.chief.client.places.agentsPlace

import androidx.compose.runtime.MutableState

/**
 * The confirmation is read once when called, so later changes to that state don't reach this
 * request.
 */
internal suspend fun applyReview(
    api: ChiefApi,
    shown: AgentSetupReview,
    fullAccessConfirmed: MutableState<Boolean>,
) = api.agentsPlace
    .applySetupDraft(shown, fullAccessConfirmed.value)
