package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString
import kotlinx.serialization.json.JsonElement

/**
 * The still-to-invite card's sentences, as the server gives them. `hereLabel` is read from the `here` key;
 * `leftWords` may be missing, and `closed` is false unless the server says it is true.
 */
data class FirstSessionInvite(
    val title: String,
    val lead: String,
    val placeholder: String,
    val action: String,
    val hereLabel: String,
    val onward: String,
    val leftWords: String?,
    val closed: Boolean,
) {
    companion object {
        /**
         * Each `return null` leaves `of` itself, so one missing required sentence gives no invite
         * at all, never a partial one. Empty strings still count as present.
         */
        fun of(element: JsonElement?): FirstSessionInvite? = FirstSessionInvite(
            title = element["title"].getString() ?: return null,
            lead = element["lead"].getString() ?: return null,
            placeholder = element["placeholder"].getString() ?: return null,
            action = element["action"].getString() ?: return null,
            hereLabel = element["here"].getString() ?: return null,
            onward = element["onward"].getString() ?: return null,
            leftWords = element["leftWords"].getString(),
            closed = element["closed"].getBool() ?: false,
        )
    }
}
