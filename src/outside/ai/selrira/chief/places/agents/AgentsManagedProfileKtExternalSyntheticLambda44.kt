/*
 * Wraps ten captured values, among them three strings for placeholder, path and skill name, so
 * that a no-argument invoke forwards them to managedProfileLambda44 and returns its result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState

class AgentsManagedProfileKtExternalSyntheticLambda44(
    val `$onResult`: Function1<AgentConversation, Unit>,
    val `$placeholder`: String,
    val `$path`: String,
    val `$agentsModel`: AgentsModel,
    val `$skillName`: String,
    val `$saving`: MutableState<Boolean>,
    val `$error`: MutableState<Boolean>,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Unlike its neighbours, this adapter captures no CoroutineScope, and the result handler
        // comes first in the argument list.
        return managedProfileLambda44(`$onResult`, `$placeholder`, `$path`, `$agentsModel`, `$skillName`, `$saving`, `$error`, `$model`, `$api`, `$summary`)
    }
}
