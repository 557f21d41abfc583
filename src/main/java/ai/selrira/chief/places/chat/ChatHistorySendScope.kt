package ai.selrira.chief.places.chat

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What every send on one chat shares but the words, named once. The REST wire body carries
 * snake-case keys and builds in one place.
 */
data class ChatHistorySendScope(
    val target: String,
    val copy: String,
    val discussion: String?,
    val space: String?,
    val incarnation: String
) {
    /** The REST wire body. */
    internal fun wire(): JsonObject {
        // An absent discussion or space goes out as an explicit JSON null, so all four keys are
        // always present. `copy` is sent as conversation_id, and `target` is not in the body.
        return JsonObject(
            mapOf(
                "incarnation" to JsonPrimitive(incarnation),
                "conversation_id" to JsonPrimitive(copy),
                "discussion_id" to (discussion?.let { JsonPrimitive(it) } ?: JsonNull),
                "space_id" to (space?.let { JsonPrimitive(it) } ?: JsonNull)
            )
        )
    }
}
