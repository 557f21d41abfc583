package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * One head of the conversation history list, read from its wire form.
 */
data class ConversationHistoryHead(
    val id: String,
    private val shared: Boolean,
    /** Whether the person is currently a member of this conversation. */
    val current: Boolean,
    /** The history cursor of this head. */
    val target: Long,
    val unread: Boolean,
    val activity: String,
    val wire: JsonElement,
) {
    /** The shared identity in lower case, when this head has one. */
    val sharedId: String? get() = wire.get("shared_id").string?.lowercase()

    companion object {
        fun of(value: JsonElement): ConversationHistoryHead {
            val id = value.get("conversation_id").string ?: throw ChiefError.unreadable("history head")
            // The cursor must be a string holding a whole number.
            val cursor = value.get("cursor").string?.toLongOrNull() ?: throw ChiefError.unreadable("history target")
            val current = value.get("current").bool ?: throw ChiefError.unreadable("history membership")
            // The id must be a UUID and the cursor must not be negative.
            if (!ChatApi.isUuid(id) || cursor < 0L) throw ChiefError.unreadable("history head")
            // A missing or null shared_id means the conversation is not shared. Any other value
            // must be a UUID string.
            value.get("shared_id").takeIf { it !is JsonNull }?.let {
                if (it.string == null || !ChatApi.isUuid(it.string!!)) {
                    throw ChiefError.unreadable("shared history identity")
                }
            }
            // The id is stored in lower case. A missing "unread" counts as false, and a missing
            // "updated_at" becomes an empty activity.
            return ConversationHistoryHead(
                id = id.lowercase(),
                shared = value.get("shared_id").string != null,
                current = current,
                target = cursor,
                unread = value.get("unread").bool == true,
                activity = value.get("updated_at").string.orEmpty(),
                wire = value,
            )
        }
    }
}
