/*
 * Wraps a settings save as a no-argument callback that forwards its stored integer, scope, state,
 * map, models, API, agent and done to onSettingsSave.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class SettingsSaveAction(private val `integer` : Int?, private val `scope` : CoroutineScope, private val `state` : MutableState<*>, private val `map` : Map<*,
    *>, private val `model` : AgentPageModel, private val `api` : ChiefApi, private val `summary` : AgentSummary, private val `agentsModel` : AgentsModel, private val
    `done` : () -> Unit) : () -> Unit {
  public override fun invoke() {
    // The nullable integer is passed through as is, including null.
    onSettingsSave(`integer`,`scope`,`state`,`map`,`model`,`api`,`summary`,`agentsModel`,`done`)
  }
}
