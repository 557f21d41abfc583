package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A registered external connector. `client` is its trimmed display label (1 to 200 chars);
 * `lastUsedAt` is when it was last used. */
data class GuestConnector(
    val id: String,
    val client: String,
    val lastUsedAt: Instant,
) {
    companion object {
        fun of(value: JsonElement): GuestConnector? {
            val P = ChatJson
            val id = P.text(value["id"])?.takeIf { SpacesApi.isId(it) } ?: return null
            // Trimmed before the length check, so "  Desk  " keeps "Desk"; a blank or
            // over-200-char result drops the connector.
            val client = value["client"]?.string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            // The date is required here, unlike for agents; a null from `P.date` drops the
            // connector.
            val lastUsedAt = P.date(value["lastUsedAt"]) ?: return null
            return GuestConnector(id, client, lastUsedAt)
        }
    }
}
