/*
 * Turns a one-argument callback into a call of managedProfileLambda18 that carries ten captured
 * values, among them the access review, save status and timing, followed by the incoming change.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentAccessReview
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ComputerAccessChange
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AgentsManagedProfileKtExternalSyntheticLambda18(
    val `$review`: AgentAccessReview,
    val `$status`: AccessSaveStatus,
    val `$timing`: AgentAccessTiming,
    val `$scope`: CoroutineScope,
    val `$model`: AgentPageModel,
    val `$api`: ChiefApi,
    val `$callback`: Function0<Unit>,
    val `$agentsModel`: AgentsModel,
    val `$summary`: AgentSummary,
    val `$pending`: MutableState<Boolean>
) : Function1<Any?, Any?> {

    override fun invoke(change: Any?): Any? {
        // The change comes last, after the ten captured values; it is cast to
        // ComputerAccessChange, so passing null or another type throws here instead of reaching
        // the target.
        return managedProfileLambda18(`$review`, `$status`, `$timing`, `$scope`, `$model`, `$api`, `$callback`, `$agentsModel`, `$summary`, `$pending`, change as ComputerAccessChange)
    }
}
