package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ServerSentEvent
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * One item of the assistant's work in a conversation.
 */
data class ConversationChange(
    /** Which decision this is. Any non-empty kind is kept. */
    val kind: String,
    /** The turn this belongs to, when there is one. */
    val turnId: String?,
    /** Everything else the item carries. */
    val data: JsonElement = JsonNull,
    /** The history cursor, when the item supplies one. */
    val seq: String? = null,
) {
    init {
        // Rejects an empty kind, so every kept change has one.
        pre(kind.isNotEmpty()) { "a change has a kind" }
    }

    companion object {
        /** Read a stream item, or null when it is not an object with a kind. */
        fun of(value: JsonElement): ConversationChange? {
            // Anything that is not a JSON object yields null instead of throwing.
            value.obj ?: return null
            // An empty kind also yields null, so the constructor's check is never reached from
            // stream data.
            val kind = value.get("kind").string?.takeIf { it.isNotEmpty() } ?: return null
            // "turn_id" is read first and "turnId" only when the first is absent.
            return ConversationChange(
                kind = kind,
                turnId = ChatJson.text(value.get("turn_id")) ?: ChatJson.text(value.get("turnId")),
                data = value.get("data") ?: JsonNull,
                seq = ChatJson.text(value.get("seq")),
            )
        }

        /** Read one server-sent event, or null when its data cannot be read. */
        fun of(event: ServerSentEvent): ConversationChange? {
            // History events skip parsing entirely. Their cursor comes from the event id and their
            // data is ignored.
            if (event.event == "history") return ConversationChange(kind = "history", turnId = null, seq = event.id)
            // Unparsable data yields null. Serialization errors are IllegalArgumentExceptions.
            val value = try {
                ChiefJson.format.parseToJsonElement(event.data)
            } catch (e: IllegalArgumentException) {
                return null
            }
            return of(value)
        }
    }
}
