package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

/**
 * One event's full picture: the row, the cap it names, and its agent, conversation, and run.
 * The result is a value, not a live handle.
 */
class StreamDetail(
    val event: StreamEvent,
    /** The full cap row, or null when it could not be read. */
    val cap: JsonElement?,
    val agent: JsonElement?,
    val conversation: JsonElement?,
    val run: JsonElement?,
)
