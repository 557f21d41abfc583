/*
 * Wraps refreshReview as a suspend callable that holds the draft id and the page's shared states,
 * so a caller can reload the review just by invoking it.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

/** Reloads the review of the given draft into the page's state. */
internal class RefreshReview(
    private val draftId: String,
    private val review: MutableState<AgentSetupReview?>,
    private val problem: MutableState<String?>,
    private val api: ChiefApi,
    private val busy: MutableState<Boolean>,
    private val fullAccessConfirmed: MutableState<Boolean>,
) {
    /**
     * The argument order differs from the constructor's, with draftId passed last.
     */
    suspend operator fun invoke() { refreshReview(review, problem, api, busy, fullAccessConfirmed, draftId) }
}
