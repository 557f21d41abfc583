/*
 * Holds twelve captured values, including an AgentMemoryHead proposal, an integer decision and
 * four shared MutableState flags, and passes them all to managedProfileLambda32 on a no-argument
 * invoke.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda32(
    val `$scope`: CoroutineScope,
    val `$loading`: MutableState<Boolean>,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary,
    val `$agentsModel`: AgentsModel,
    val `$onResult`: Function0<Unit>,
    val `$pending`: MutableState<Boolean>,
    val `$proposal`: AgentMemoryHead,
    val `$decision`: Int,
    val `$localMemories`: MutableState<Boolean>,
    val `$localProposals`: MutableState<Boolean>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The decision is a plain Int fixed at construction, while the four MutableState flags are
        // shared references that the target can update.
        return managedProfileLambda32(`$scope`, `$loading`, `$model`, `$api`, `$summary`, `$agentsModel`, `$onResult`, `$pending`, `$proposal`, `$decision`, `$localMemories`, `$localProposals`)
    }
}
