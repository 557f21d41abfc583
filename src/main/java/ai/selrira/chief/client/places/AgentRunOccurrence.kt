/*
 * Builds a run occurrence from JSON, or null without a non-empty id or sourceKind; caller fields
 * supply the sender, and state defaults to delivered.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

class AgentRunOccurrence(
    val id: String,
    val sourceKind: String,
    val body: String?,
    val from: String?,
    val fromKind: String?,
    val state: String,
    val disposition: String?,
    val handling: String?,
    val localTime: String?,
    val dueAt: Instant?,
) {
    companion object {
        fun of(value: JsonElement): AgentRunOccurrence? {
            // occurrenceId wins over id; an empty value counts as missing.
            val id = (get(value, "occurrenceId").string ?: get(value, "id").string)?.takeIf { it.isNotEmpty() } ?: return null
            val sourceKind = get(value, "sourceKind").string?.takeIf { it.isNotEmpty() } ?: return null
            val caller = get(value, "caller")
            // The sender name falls back from display to label to the slug prefixed with @, so a
            // slug of bot gives @bot.
            val fromName = get(caller, "display").string ?: get(caller, "label").string
                ?: get(caller, "slug").string?.let { "@$it" }
            // Arguments follow the constructor order; local time prefers local.time over
            // local.display, and dueAt goes through AgentsPlaceApi.time.
            return AgentRunOccurrence(
                id,
                sourceKind,
                AgentsPlaceApi.words(get(value, "body").string),
                AgentsPlaceApi.words(fromName),
                get(caller, "kind").string,
                get(value, "state").string ?: "delivered",
                get(value, "disposition").string,
                get(value, "handling").string,
                get(get(value, "local"), "time").string
                    ?: get(get(value, "local"), "display").string,
                AgentsPlaceApi.time(get(value, "dueAt").string),
            )
        }
    }
}
