package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.isNull
import kotlinx.serialization.json.JsonElement

/** Whether a message reached its recipient. */
enum class MessageDelivered() {
    YES,
    NO,
    PENDING;

    companion object {
        /** true, false, or JSON null for not yet; anything else is unreadable. */
        fun of(value: JsonElement?): MessageDelivered? = when {
            value.isNull -> PENDING
            value.bool == true -> YES
            value.bool == false -> NO
            else -> null
        }
    }
}
