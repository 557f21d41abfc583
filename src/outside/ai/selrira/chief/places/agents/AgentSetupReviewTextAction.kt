/*
 * Turns agentSetupReviewTextAction into a (String?) -> Unit object by storing the scope, API and
 * state holders shared with the page, so a text callback supplies only the changing value.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Page action run with a text value. */
private class AgentSetupReviewTextAction(
    private val scope: CoroutineScope,
    private val review: MutableState<AgentSetupReview?>,
    private val api: ChiefApi,
    private val problem: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val applied: MutableState<List<String>>,
    private val undoChange: MutableState<String?>,
    private val firstRunReceipt: MutableState<String?>,
    private val appliedAgent: MutableState<String?>,
) : (String?) -> Unit {
    /**
     * A null text is forwarded as is; no check happens before the call.
     */
    override fun invoke(value: String?) { agentSetupReviewTextAction(scope, review, api, problem, busy, applied, undoChange, firstRunReceipt, appliedAgent, value) }
}
