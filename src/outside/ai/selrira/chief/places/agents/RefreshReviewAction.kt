/*
 * Refreshes the review page for a given review by passing the shared page state to
 * agentSetupReviewPageRefresh, keyed by that review's id.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.MutableState

private suspend fun refreshReviewAction(
    it: AgentSetupReview,
    reviewState: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    api: ChiefApi,
    busy: MutableState<Boolean>,
    fullAccessConfirmed: MutableState<Boolean>,
) {
    // Only the id of it is passed on; no other field of the review is read here.
    agentSetupReviewPageRefresh(
        reviewState = reviewState,
        problem = problem,
        api = api,
        busy = busy,
        fullAccessConfirmed = fullAccessConfirmed,
        reviewId = it.id,
    )
}
