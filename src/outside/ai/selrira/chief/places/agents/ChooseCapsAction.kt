/*
 * Adapts the caps-choosing step to an argument order with the review first, and forwards every
 * state holder unchanged to chooseCaps.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.MutableState

/**
 * Takes the same arguments as chooseCaps, except that shown moves from last to first.
 */
internal suspend fun chooseCapsAction(
    shown: AgentSetupReview,
    busy: MutableState<Boolean>,
    reviewState: MutableState<AgentSetupReview?>,
    api: ChiefApi,
    problem: MutableState<String?>,
    availableCaps: MutableState<List<String>>,
    selectedCaps: MutableState<List<String>>,
    choosingCaps: MutableState<Boolean>,
) = chooseCaps(busy, reviewState, api, problem, availableCaps, selectedCaps, choosingCaps, shown)
