/*
 * Parses what a managed agent has taken on from JSON, returning null for non-object input or for a
 * missing or negative count. An out-of-range day window falls back to 7. Items are validated,
 * deduplicated by change id and capped at 20, and the init block rechecks these bounds.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** What a managed agent has taken on: a window of days, a count, and up to 20 items. */
class ManagedTakenOn(
    val days: Int,
    val count: Int,
    val items: List<Item>,
) {
    class Item(
        val change: String,
        val title: String,
        val at: Instant?,
    ) {
        init {
            pre(SpacesApi.isId(change) && title.isNotEmpty()) { "a permission change by id, in words" }
        }
    }

    companion object {
        fun of(element: JsonElement?): ManagedTakenOn? {
            if (element == null) return null
            if (element.obj == null) return null
            // A bad count rejects the whole block, while a bad days value only falls back to the
            // default.
            val count = element["count"].int?.takeIf { it >= 0 } ?: return null
            val daysRaw = element["days"].int
            // For example, 0 or 400 both become 7, and so does an absent value.
            val days = if (daysRaw != null && daysRaw in 1..366) daysRaw else 7
            val seen = mutableSetOf<String>()
            // The order of steps matters: invalid rows are dropped first, then the first row for
            // each change id is kept, then 20 are taken. Duplicates therefore never use up any of
            // the 20 slots.
            val items = (element["items"].array ?: emptyList())
                .mapNotNull { row ->
                    // A row whose id is not a readable change, or that has
                    // no readable title, is dropped.
                    val change = row["change"].string?.takeIf { SpacesApi.isId(it) }
                    val title = AgentsPlaceApi.words(row["title"].string)
                    if (change == null || title == null) return@mapNotNull null
                    Item(
                        change = change,
                        title = title.take(300),
                        at = AgentsPlaceApi.time(row["at"].string),
                    )
                }
                .filter { seen.add(it.change) }
                .take(20)
            return ManagedTakenOn(days, count, items)
        }
    }

    init {
        pre(days >= 1 && count >= 0 && items.size <= 20) { "a window of days, a count, and at most 20 items" }
    }
}
