package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * A steward request's identity for the respond act: its id, normalized to lowercase, and the
 * operation it asked.
 */
data class ManagedProtocolRequest(
    /** Canonical id: lowercase. */
    val id: String,
    /** The operation it asked. */
    val operation: String,
) {
    companion object {
        /** The identity of a pending request, or `null` for anything that is not one. */
        fun of(value: JsonElement): ManagedProtocolRequest? {
            // Only a pending request can be answered.
            if (value.get("status").string != "pending") return null
            // An id that is not a UUID means this is not an answerable request.
            val id = value.get("id").string?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val operation = AgentsPlaceApi.words(value.get("operation").string) ?: return null
            // Lowercased after the check so the data-class equality treats the same id in any
            // letter case as one request.
            return ManagedProtocolRequest(id.lowercase(), operation)
        }
    }
}
