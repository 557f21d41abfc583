package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The last run, in words. Null when the state is missing or empty, or the summary is missing.
 */
class AgentProgress(
    val state: String,
    val summary: String,
    val needsPerson: Boolean,
    val nextAt: Instant?,
) {
    companion object {
        fun of(element: JsonElement?): AgentProgress? {
            // An empty state counts as missing, and a null element gives null as well.
            val state = element?.get("state")?.string?.takeIf { it.isNotEmpty() } ?: return null
            val summary = AgentsPlaceApi.words(element["summary"]?.string) ?: return null
            // needsPerson is read from the `needsOwner` key and is false when that key is absent.
            return AgentProgress(
                state = state,
                summary = summary,
                needsPerson = element["needsOwner"]?.bool ?: false,
                nextAt = AgentsPlaceApi.time(element["nextAt"]?.string),
            )
        }
    }
}
