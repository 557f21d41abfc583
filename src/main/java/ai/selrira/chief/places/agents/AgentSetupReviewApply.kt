package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.applySetupDraft
import ai.selrira.chief.client.places.getAgentsPlace

import androidx.compose.runtime.MutableState

/**
 * Sends fullAccessConfirmed.value as read when the call runs, not a live state.
 */
private suspend fun applyReview(
    api: ChiefApi,
    shown: AgentSetupReview,
    fullAccessConfirmed: MutableState<Boolean>,
) = api.getAgentsPlace()
    .applySetupDraft(shown, fullAccessConfirmed.value)
