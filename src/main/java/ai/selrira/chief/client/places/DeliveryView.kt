/*
 * Parses the waiting-messages view from JSON, requiring a non-negative total and bounding every
 * list so a large answer cannot grow it without limit.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * The messages waiting on a computer: a title, the waiting items, lines of text and counts of refusals by reason.
 */
class DeliveryView(
    val total: Int,
    val title: String,
    val items: List<DeliveryItem>,
    val lines: List<String>,
    val refusals: List<Pair<String, Int>>,
) {
    /**
     * This check fires only on direct construction, because of() already returns null for a
     * negative total.
     */
    init {
        pre(total >= 0) { "a count is not negative" }
    }

    companion object {
        fun of(element: JsonElement?): DeliveryView? {
            // A missing or negative total, such as -1, makes the whole view null rather than an
            // empty one.
            val total = element.get("total").int?.takeIf { it >= 0 } ?: return null
            // Without a readable title one is built from the count, so a total of 3 gives "3
            // messages are waiting".
            val title = OverviewRead.words(element.get("title"), 300) ?: "$total messages are waiting"
            // The cap of 200 applies before unreadable items are dropped, so fewer than 200 may
            // remain.
            val items = element.get("items").array.orEmpty().take(200).mapNotNull { DeliveryItem.of(it) }
            // Lines that are empty or longer than 4000 characters are dropped, not truncated.
            val lines = element.get("lines").array.orEmpty().take(200).mapNotNull { item ->
                item.string?.takeIf { it.length in 1..4000 }
            }
            // At most 50 refusals are kept, an entry without a readable reason is skipped, and its
            // count is clamped to zero or more.
            val refusals = element.get("refusals").array.orEmpty().take(50).mapNotNull { item ->
                val reason = OverviewRead.words(item.get("reason"), 200) ?: return@mapNotNull null
                reason to maxOf(0, item.get("count").int ?: 0)
            }
            return DeliveryView(total, title, items, lines, refusals)
        }
    }
}
