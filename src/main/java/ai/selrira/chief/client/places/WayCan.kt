package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What a way's agent can do: the lookups it looks things up with, the changes it may make. */
public data class WayCan(
    private val source: String,
    val lookups: List<WayAbility>,
    val changes: List<WayAbility>,
    val summary: String?,
) {
    public companion object {
        /**
         * Parse a capability card. Extra keys are ignored; missing ones default.
         */
        public fun of(element: JsonElement?): WayCan {
            // A missing or non-array list gives no abilities. A row without a readable title is
            // skipped, not the whole card.
            val abilities = { list: JsonElement? ->
                (list.array ?: emptyList()).mapNotNull { row ->
                    val title = ChatJson.text(row["title"]) ?: return@mapNotNull null
                    WayAbility(title, row["about"].string)
                }
            }

            // Source defaults to "summary" when absent. Both lists may be empty.
            return WayCan(
                source = element["source"].string ?: "summary",
                lookups = abilities(element["lookups"]),
                changes = abilities(element["changes"]),
                summary = element["summary"].string,
            )
        }
    }
}
