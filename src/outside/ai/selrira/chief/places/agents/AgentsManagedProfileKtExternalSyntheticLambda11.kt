/*
 * Adapts a one-argument callback by passing the captured scope, models, API client, summary and
 * result handler to managedProfileLambda11, followed by the incoming change.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ComputerAccessChange
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda11(
    val `$scope`: CoroutineScope,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary,
    val `$agentsModel`: AgentsModel,
    val `$onResult`: Function1<AgentConversation, Unit>
) : Function1<Any?, Any?> {

    override fun invoke(change: Any?): Any? {
        // The untyped argument must be a ComputerAccessChange; null or any other type makes the
        // cast throw before the target runs.
        return managedProfileLambda11(`$scope`, `$model`, `$api`, `$summary`, `$agentsModel`, `$onResult`, change as ComputerAccessChange)
    }
}
