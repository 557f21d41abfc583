package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ServerSentEvent
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A card's revision: a string bounded to 200 characters, or nothing.
 */
object CardsRevision {
    /** A revision, or nothing. */
    fun of(value: JsonElement?): String? {
        val text = ChatJson.text(value) ?: return null
        // Text over 200 characters is refused rather than shortened.
        val revision = text.takeIf { it.length <= 200 }
        check(ContractKind.POSTCONDITION, revision == null || revision.length in 1..200) { "a bounded revision, or none" }
        return revision
    }

    /**
     * The revision a `cards` frame carries for this conversation, or nothing. Frames for another
     * conversation, oversized frames and frames that do not parse are refused.
     */
    fun frame(event: ServerSentEvent, conversationId: String): String? {
        pre(conversationId.isNotEmpty()) { "the stream's conversation" }
        // The size check comes before parsing, so no frame over 4096 characters is ever parsed.
        if (event.event != "cards" || event.data.length > 4096) return null
        // Malformed JSON throws a SerializationException, which is an IllegalArgumentException, so
        // it reads as no revision.
        val body = try {
            ChiefJson.format.parseToJsonElement(event.data)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val frameConversation = ChatJson.text(body["conversation_id"]) ?: ChatJson.text(body["conversationId"])
        // A frame that names no conversation is accepted. Ids are compared ignoring case.
        if (frameConversation != null && !frameConversation.equals(conversationId, ignoreCase = true)) return null
        return of(body["revision"])
    }
}
