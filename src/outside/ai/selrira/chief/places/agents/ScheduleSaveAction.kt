/*
 * Wraps a schedule save as a no-argument callback. The constructor stores the scope, a state
 * holder, three flags, the draft and saved draft, the detail and managed state, both models, the
 * API, the agent, openPage and done. invoke passes all fifteen to onScheduleSave in declaration
 * order.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ScheduleSaveAction(private val `scope` : CoroutineScope, private val `state` : MutableState<*>, private val `flag` : Boolean, private val `draft` :
    ScheduleDraft, private val `detail` : AgentDetail, private val `managedState` : ManagedState, private val `model` : AgentPageModel, private val `api` :
    ChiefApi, private val `summary` : AgentSummary, private val `agentsModel` : AgentsModel, private val `openPage` : (String) -> Unit, private val `savedDraft` :
    ScheduleDraft, private val `flag1` : Boolean, private val `flag2` : Boolean, private val `done` : () -> Unit) : () -> Unit {
  public override fun invoke() {
    // The Booleans are copied when the callback is built, so a changed flag needs a new instance.
    onScheduleSave(`scope`,`state`,`flag`,`draft`,`detail`,`managedState`,`model`,`api`,`summary`,`agentsModel`,`openPage`,`savedDraft`,`flag1`,`flag2`,`done`)
  }
}
