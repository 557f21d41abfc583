/*
 * Captures eight values, a path string and a name string among them, and on each no-argument
 * invoke hands them in constructor order to managedProfileLambda46.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda46(
    val `$scope`: CoroutineScope,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary,
    val `$agentsModel`: AgentsModel,
    val `$path`: String,
    val `$name`: String,
    val `$saving`: MutableState<Boolean>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Only saving is shared state; the two strings are fixed when the instance is built.
        return managedProfileLambda46(`$scope`, `$model`, `$api`, `$summary`, `$agentsModel`, `$path`, `$name`, `$saving`)
    }
}
