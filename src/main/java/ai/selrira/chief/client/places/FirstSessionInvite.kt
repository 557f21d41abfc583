package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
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
        fun of(element: JsonElement?): FirstSessionInvite? { return FirstSessionInvite(
            title = element["title"].string ?: return null,
            lead = element["lead"].string ?: return null,
            placeholder = element["placeholder"].string ?: return null,
            action = element["action"].string ?: return null,
            hereLabel = element["here"].string ?: return null,
            onward = element["onward"].string ?: return null,
            leftWords = element["leftWords"].string,
            closed = element["closed"].bool ?: false,
        ) }
    }
}
