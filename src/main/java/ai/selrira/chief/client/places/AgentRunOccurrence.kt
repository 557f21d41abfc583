package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getString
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
            // occurrenceId wins over id, and an empty value counts as missing. An empty sourceKind
            // is also missing, and either way nothing is built.
            val id = (getString(get(value, "occurrenceId")) ?: getString(get(value, "id")))?.takeIf { it.isNotEmpty() } ?: return null
            val sourceKind = getString(get(value, "sourceKind"))?.takeIf { it.isNotEmpty() } ?: return null
            val caller = get(value, "caller")
            // The sender name comes from display, then label, then the slug with an "@" prefix, so
            // slug ops shows as @ops.
            val fromName = getString(get(caller, "display")) ?: getString(get(caller, "label"))
                ?: getString(get(caller, "slug"))?.let { "@$it" }
            // A missing state is taken as "delivered", and the local time prefers time over
            // display.
            return AgentRunOccurrence(
                id,
                sourceKind,
                AgentsPlaceApi.words(getString(get(value, "body"))),
                AgentsPlaceApi.words(fromName),
                getString(get(caller, "kind")),
                getString(get(value, "state")) ?: "delivered",
                getString(get(value, "disposition")),
                getString(get(value, "handling")),
                getString(get(get(value, "local"), "time"))
                    ?: getString(get(get(value, "local"), "display")),
                AgentsPlaceApi.time(getString(get(value, "dueAt"))),
            )
        }
    }
}
