/*
 * Packs the state holders, scope, API and an agent callback into an (AgentSetupReview) -> Unit
 * object; the review to act on arrives at call time, apart from the nullable review state kept as
 * a field.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Page action run with the review that is currently shown. */
private class AgentSetupReviewShownAction(
    private val review: MutableState<AgentSetupReview?>,
    private val problem: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val applied: MutableState<List<String>>,
    private val undoChange: MutableState<String?>,
    private val firstRunReceipt: MutableState<String?>,
    private val appliedAgent: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val callback: suspend (Agent) -> Unit,
) : (AgentSetupReview) -> Unit {
    /**
     * invoke is not suspending, so callback is only forwarded here, not called; the incoming
     * review goes last, after every stored field in declaration order.
     */
    override fun invoke(value: AgentSetupReview) { agentSetupReviewShownAction(review, problem, busy, scope, api, applied, undoChange, firstRunReceipt, appliedAgent, statusMessage, callback, value) }
}
