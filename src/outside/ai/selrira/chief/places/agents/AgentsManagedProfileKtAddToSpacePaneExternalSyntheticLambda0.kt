/*
 * Wraps eight values as a no-argument function, so that a single invoke call runs
 * addToSpacePaneLambda0 with all of them and hands back whatever it returns.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.places.spaces.SpacesModel
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtAddToSpacePaneExternalSyntheticLambda0(
    val `$spacesModel`: SpacesModel,
    val `$onResult`: Function1<AgentSpace, Unit>,
    val `$space`: AgentSpace,
    val `$selected`: Boolean,
    val `$scope`: CoroutineScope,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$summary`: AgentSummary
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The selected flag is a plain Boolean fixed at construction, so a later toggle needs a
        // new instance.
        return addToSpacePaneLambda0(`$spacesModel`, `$onResult`, `$space`, `$selected`, `$scope`, `$model`, `$api`, `$summary`)
    }
}
