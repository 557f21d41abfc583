package ai.selrira.chief.app

import ai.selrira.chief.client.places.WorldItem
import kotlin.text.removePrefix

/**
 * The "open agent" action: strips the `agent:` id prefix and opens that agent in the
 * model's agents.
 */
internal class SignedInOpenAgentAction(
    private val model: ChiefAppModel,
    private val item: WorldItem,
) {
    operator fun invoke() {
        // An id without the `agent:` prefix is passed to open unchanged.
        model.agents.open(item.id.removePrefix("agent:"))
    }
}
