package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Narrows a stream read by cap, key, agent, person, or space id, and by event kind.
 * Each id, when given, is 1 to 40 characters; all absent narrow nothing.
 */
class StreamFilter(
    val capId: String? = null,
    val keyId: String? = null,
    val agentId: String? = null,
    val personId: String? = null,
    val spaceId: String? = null,
    /** The event kind to filter on. */
    val kind: String? = null,
) {
    init {
        val ids = listOf(capId, keyId, agentId, personId, spaceId)
        // Each given id must be 1 to 40 characters, so an empty string fails here rather than
        // being sent as a filter. kind has no length check.
        pre(ids.all { it == null || (it.isNotEmpty() && it.length <= 40) }) {
            "a filter names an id of up to 40 characters"
        }
    }

    /** The wire input: the filter's fields followed by the paging pairs. */
    fun input(vararg paging: Pair<String, Any?>): JsonObject = ChiefJson.objectOf(
        "capId" to capId,
        "keyId" to keyId,
        "agentId" to agentId,
        "personId" to personId,
        "spaceId" to spaceId,
        "kind" to kind,
        *paging,
    )
}
