/*
 * Bundles nine captured values into a no-argument function whose invoke passes them unchanged, in
 * constructor order, to managedProfileLambda14 and returns its result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentAccessWrite
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda14(
    val `$write`: AgentAccessWrite,
    val `$scope`: CoroutineScope,
    val `$model`: AgentPageModel,
    val `$timing`: AgentAccessTiming,
    val `$api`: ChiefApi,
    val `$callback`: Function0<Unit>,
    val `$agentsModel`: AgentsModel,
    val `$summary`: AgentSummary,
    val `$pending`: MutableState<Boolean>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The pending flag is a shared MutableState reference, so any write the target makes to it
        // is seen by every other holder of that state.
        return managedProfileLambda14(`$write`, `$scope`, `$model`, `$timing`, `$api`, `$callback`, `$agentsModel`, `$summary`, `$pending`)
    }
}
