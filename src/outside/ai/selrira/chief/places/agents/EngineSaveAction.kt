/*
 * Wraps an engine save as a no-argument callback. It stores its inputs when it is built and passes
 * them, in the same order, to onEngineSave each time it is invoked.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class EngineSaveAction(private val `flag` : Boolean, private val `scope` : CoroutineScope, private val `model` : AgentPageModel, private val `api` :
    ChiefApi, private val `summary` : AgentSummary, private val `agentsModel` : AgentsModel, private val `openPage` : (String) -> Unit, private val `done` : () -> Unit,
    private val `harness` : MutableState<String>, private val `modelName` : MutableState<String>) : () -> Unit {
  /**
   * The state holders themselves are stored, not their values, so later edits reach each call.
   */
  public override fun invoke() {
    onEngineSave(`flag`,`scope`,`model`,`api`,`summary`,`agentsModel`,`openPage`,`done`,`harness`,`modelName`)
  }
}
