/*
 * Reads a JSON element into the nine text fields of the first-session welcome, giving null unless
 * every field yields a string.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** The welcome shown at the start of the first session. */
data class FirstSessionWelcome(
    val title: String,
    val lead: String,
    val reads: String,
    val disclosure: String,
    val warning: String,
    val action: String,
    val skip: String,
    val privacy: String,
    val terms: String,
) {
    /**
     * Parsing goes only through `of`, which matches each field to a JSON key of the same name.
     */
    companion object {
        /** A welcome missing any of its fields does not parse. */
        fun of(element: JsonElement?): FirstSessionWelcome? {
            // Each `?: return null` exits `of` itself, so the first key that yields no string ends
            // parsing before the constructor runs; keys are read in order, starting at `title`.
            return FirstSessionWelcome(
                title = element["title"]?.string ?: return null,
                lead = element["lead"]?.string ?: return null,
                reads = element["reads"]?.string ?: return null,
                disclosure = element["disclosure"]?.string ?: return null,
                warning = element["warning"]?.string ?: return null,
                action = element["action"]?.string ?: return null,
                skip = element["skip"]?.string ?: return null,
                privacy = element["privacy"]?.string ?: return null,
                terms = element["terms"]?.string ?: return null,
            )
        }
    }
}
