/*
 * Gathers thirteen captured values, six of them MutableState flags, plus both a result handler and
 * a removal callback, and forwards them in constructor order to managedProfileLambda34 when
 * invoked without arguments.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda34(
    val `$summary`: AgentSummary,
    val `$scope`: CoroutineScope,
    val `$saving`: MutableState<Boolean>,
    val `$error`: MutableState<Boolean>,
    val `$draft`: MutableState<Boolean>,
    val `$loaded`: MutableState<Boolean>,
    val `$expanded`: MutableState<Boolean>,
    val `$selected`: MutableState<Boolean>,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$agentsModel`: AgentsModel,
    val `$onResult`: Function1<AgentConversation, Unit>,
    val `$onRemove`: Function0<Unit>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The flags are state references rather than snapshots, so whatever the target writes to
        // them reaches other readers of the same states.
        return managedProfileLambda34(`$summary`, `$scope`, `$saving`, `$error`, `$draft`, `$loaded`, `$expanded`, `$selected`, `$model`, `$api`, `$agentsModel`, `$onResult`, `$onRemove`)
    }
}
