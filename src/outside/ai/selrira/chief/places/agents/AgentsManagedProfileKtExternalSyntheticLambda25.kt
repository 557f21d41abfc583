/*
 * Adapts a two-argument callback: the six captured values come first, and the incoming kind and
 * change follow as the final two arguments to managedProfileLambda25.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentSummary
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda25(
    val `$scope`: CoroutineScope,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary,
    val `$agentsModel`: AgentsModel,
    val `$onResult`: Function1<AgentConversation, Unit>
) : Function2<Any?, Any?, Any?> {

    override fun invoke(kind: Any?, change: Any?): Any? {
        // Kind must be a String and change an AgentReadingChange; a null or mistyped argument
        // throws at the cast.
        return managedProfileLambda25(`$scope`, `$model`, `$api`, `$summary`, `$agentsModel`, `$onResult`, kind as String, change as AgentReadingChange)
    }
}
