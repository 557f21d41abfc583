/*
 * Holds every value and callback the new-agent screen needs, so the screen can be handed on as a
 * function of a Composer and an Int. Calling it passes them all to agentsNewContent.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.Composer

internal class `AgentsNewKtExternalSyntheticLambda7`(private val `p$model`: AgentsModel, private val `p$api`: ChiefApi, private val `p$review`: AgentSetupReview, private val `p$card`: AgentSetupReview.Card, private val `p$isBusy`: Boolean, private val `p$canBuild`: Boolean, private val `p$space`: String, private val `p$name`: String, private val `p$applied`: List<Any>, private val `p$found`: String?, private val `p$note`: String, private val `p$pair`: Pair<Any, Any>?, private val `p$isOpen`: Boolean, private val `p$onPick`: (Any?) -> Unit, private val `p$onEdit`: (String) -> Unit, private val `p$onClose`: () -> Unit, private val `p$onSave`: (String) -> Unit, private val `p$onBack`: () -> Unit, private val `p$onTap`: (String) -> Unit, private val `p$content`: (Composer, Int) -> Unit, private val `p$page`: Int, private val `p$step`: Int) : Function2<Composer, Int, Any?> {
    public override operator fun invoke(p1: Composer, p2: Int): Any? {
        // The arguments must follow agentsNewContent's parameter order. Several share a type, such
        // as the String fields and the (String) -> Unit callbacks, so a swapped pair would still
        // compile but would send, say, onSave's events to onEdit. The composer and the int always
        // come last.
        return agentsNewContent(`p$model`, `p$api`, `p$review`, `p$card`, `p$isBusy`, `p$canBuild`, `p$space`, `p$name`, `p$applied`, `p$found`, `p$note`, `p$pair`, `p$isOpen`, `p$onPick`, `p$onEdit`, `p$onClose`, `p$onSave`, `p$onBack`, `p$onTap`, `p$content`, `p$page`, `p$step`, p1, p2)
    }
}
