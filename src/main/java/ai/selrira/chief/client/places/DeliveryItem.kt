/*
 * Reads one waiting message from JSON and rejects the whole item when its text is unreadable,
 * while bounding and defaulting the other fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int

import kotlinx.serialization.json.JsonElement

/** One waiting message in a [DeliveryView]. [canDrop] says whether it may be dropped. */
class DeliveryItem(
    val messageId: String?,
    val sessionKey: String?,
    val open: Int,
    val words: String,
    val canDrop: Boolean,
) {
    companion object {
        fun of(value: JsonElement): DeliveryItem? {
            // The text decides whether the item exists at all: when OverviewRead.words with a
            // limit of 2000 yields null, the caller's mapNotNull drops this entry.
            val words = OverviewRead.words(value.get("words"), 2000) ?: return null
            // A negative or missing open becomes 0, so -3 gives 0, and canDrop is true only for an
            // explicit true.
            return DeliveryItem(
                messageId = OverviewRead.words(value.get("messageId"), 200),
                sessionKey = OverviewRead.words(value.get("sessionKey"), 1000),
                open = maxOf(0, value.get("open").int ?: 0),
                words = words,
                canDrop = value.get("canDrop").bool == true,
            )
        }
    }
}
