/*
 * Captures two lists of readings, a flag allowing others, shared pending state and the page, API
 * and agent references, then passes all of them to managedProfileLambda20 whenever it is invoked
 * without arguments.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda20(
    val `$readings`: List<AgentReading>,
    val `$allowOther`: Boolean,
    val `$scope`: CoroutineScope,
    val `$pending`: MutableState<Boolean>,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary,
    val `$agentsModel`: AgentsModel,
    val `$onResult`: Function1<AgentConversation, Unit>,
    val `$callback`: Function0<Unit>,
    val `$others`: List<AgentReading>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Eleven values go through in constructor order, with the readings list first and the
        // others list last.
        return managedProfileLambda20(`$readings`, `$allowOther`, `$scope`, `$pending`, `$model`, `$api`, `$summary`, `$agentsModel`, `$onResult`, `$callback`, `$others`)
    }
}
