package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

/**
 * The apply step of a reviewed setup change. The Compose caller owns
 * the screen state and hands it through these parameters.
 */
internal suspend fun runApplyReview(
    api: ChiefApi,
    fullAccessConfirmed: MutableState<Boolean>,
    problem: MutableState<String?>,
    applied: MutableState<String?>,
    appliedAgent: MutableState<String?>,
    undoChange: MutableState<String?>,
    firstRunReceipt: MutableState<String?>,
    busy: MutableState<Boolean>,
    reviewState: MutableState<AgentSetupReviewState>,
    review: AgentSetupReview,
) {
    // Every argument passes through unchanged and in the same order, so applyReview gets the
    // caller's own MutableState holders. This wrapper keeps no state of its own.
    applyReview(
        api, fullAccessConfirmed, problem, applied, appliedAgent,
        undoChange, firstRunReceipt, busy, reviewState, review,
    )
}
