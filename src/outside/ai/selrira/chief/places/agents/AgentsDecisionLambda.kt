/*
 * Binds the add page's captured texts, scope, four state flags, model, api and completion callback
 * at construction. This turns agentsAddDecision into a one-argument function, so a caller that
 * supplies only the allow-or-decline Boolean can trigger it.
 */
package ai.selrira.chief.places.agents

/**
 * Forwards the allow-or-decline choice, together with the add page's
 * captured state, to [agentsAddDecision].
 */
class AgentsDecisionLambda(
    private val firstText: String,
    private val secondText: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val flagA: androidx.compose.runtime.MutableState<*>,
    private val flagB: androidx.compose.runtime.MutableState<*>,
    private val flagC: androidx.compose.runtime.MutableState<*>,
    private val flagD: androidx.compose.runtime.MutableState<*>,
    private val model: AgentsModel,
    private val api: ai.selrira.chief.client.ChiefApi,
    private val onDone: () -> Unit,
) : Function1<Boolean, Unit> {
    override fun invoke(allow: Boolean) {
        // Arguments pass in agentsAddDecision's parameter order, with the choice last after
        // onDone; reordering the same-typed flags would silently swap them.
        agentsAddDecision(
            firstText,
            secondText,
            scope,
            flagA,
            flagB,
            flagC,
            flagD,
            model,
            api,
            onDone,
            allow,
        )
    }
}
