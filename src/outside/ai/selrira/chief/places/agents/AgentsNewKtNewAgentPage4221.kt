/*
 * Runs the new-agent build as a suspend call, handing it the model, the busy and problem state
 * holders, the API and the space.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class `AgentsNewKtNewAgentPage4221`(private val `$model`: AgentsModel,
    private val `$busy$delegate`: MutableState<Boolean>, private val `$problem$delegate`: MutableState<String?>,
    private val `$api`: ChiefApi, private val `$space`: String) {
  public suspend operator fun invoke(scope: CoroutineScope) {
    // The MutableState holders themselves are passed, not their current values, so the build sees
    // the values held when it runs.
    newAgentPageBuild(`$model`, `$busy$delegate`, `$problem$delegate`,
        `$api`, `$space`)
  }
}
