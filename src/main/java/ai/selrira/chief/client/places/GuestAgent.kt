/*
 * Parses one JSON agent entry into a GuestAgent, and yields null when the id is missing or fails
 * SpacesApi.isId, or when removedAt is set.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A connected agent; removed agents are skipped when parsing. */
data class GuestAgent(
    val id: String,
    val label: String,
    val lastReadAt: Instant?,
) {
    companion object {
        fun of(value: JsonElement): GuestAgent? {
            val P = ChatJson
            val id = P.text(value["id"])?.takeIf { SpacesApi.isId(it) } ?: return null
            if (P.text(value["removedAt"]) != null) return null // removed
            // The label falls back from label to name to "An agent", so every kept agent has one.
            val label = P.text(value["label"]) ?: P.text(value["name"]) ?: "An agent"
            val lastReadAt = P.date(value["lastReadAt"])
            return GuestAgent(id, label, lastReadAt)
        }
    }
}
