/*
 * Wraps a parameterless page action as a () -> Unit object, so it can be passed wherever a plain
 * callback is expected, while keeping the browser, API, scope and Compose state holders it needs.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Page action that needs the setup browser together with the review state. */
private class AgentSetupReviewBrowserAction(
    private val browser: SetupBrowser,
    private val review: MutableState<AgentSetupReview?>,
    private val scope: CoroutineScope,
    private val problem: MutableState<String?>,
    private val api: ChiefApi,
    private val busy: MutableState<Boolean>,
    private val fullAccessConfirmed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards every field unchanged and in declaration order; the holders are shared
     * references, so the caller sees any state writes.
     */
    override fun invoke() { agentSetupReviewBrowserAction(browser, review, scope, problem, api, busy, fullAccessConfirmed) }
}
