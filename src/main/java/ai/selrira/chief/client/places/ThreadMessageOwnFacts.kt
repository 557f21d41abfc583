package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * The OWN-delivery facts of a POSTED OWNER MESSAGE: the server-published delivery
 * words, state, disposition and handling, the pending staff-delivery card id, and
 * the pause page the delivery links to (`/agents` or the named agent's page).
 */
public data class ThreadMessageOwnFacts(
    public val staffDelivery: String?,
    public val staffDeliveryState: String?,
    public val staffDeliveryDisposition: String?,
    public val staffDeliveryHandling: String?,
    public val staffCard: String?,
    public val staffPausePage: String?,
) {
    public companion object {
        /** Reads the server-published own-delivery facts out of a POSTED row, or null when it is no object. */
        public fun of(value: JsonElement): ThreadMessageOwnFacts? {
            // A non-object row gives null rather than facts that are all null.
            if (value.obj == null) return null
            // The snake_case key is checked before camelCase, here and for each field below.
            val delivery = get(value, "staff_delivery") ?: get(value, "staffDelivery")
            // An agent id that is not a UUID is discarded, so then only the bare `/agents` page
            // can be kept.
            val agent = (get(delivery, "agent_id") ?: get(delivery, "agentId")).string
                ?.takeIf { ChatApi.isUuid(it) }
            // The page is kept only as `/agents` or the page of the agent id the
            // delivery names.
            val pause = get(get(delivery, "pause_control") ?: get(delivery, "pauseControl"), "url")
                ?.let { it.string }
            val page = pause.takeIf { it == "/agents" || (agent != null && it == "/agents/$agent") }
            // A card id that is not a UUID becomes null.
            return ThreadMessageOwnFacts(
                staffDelivery = ChatJson.text(get(delivery, "words")),
                staffDeliveryState = ChatJson.text(get(delivery, "state")),
                staffDeliveryDisposition = ChatJson.text(get(delivery, "disposition")),
                staffDeliveryHandling = ChatJson.text(get(delivery, "handling")),
                staffCard = (get(delivery, "card_id") ?: get(delivery, "cardId"))?.let { it.string }
                    ?.takeIf { ChatApi.isUuid(it) },
                staffPausePage = page,
            )
        }
    }
}
