package ai.selrira.chief.push

/**
 * Who sent a message push and in which conversation, as the push data names them; null from
 * [of] when the push names no sender.
 */
class PushSender(
    val id: String,
    val name: String,
    val isPerson: Boolean,
    val conversationId: String,
    /** Whether the conversation has more than two sides. */
    val group: Boolean,
    /** The conversation's title, if it has one. */
    val title: String?,
    /** The sender's picture, as a path on the push's server. */
    val picture: String?,
) {
    companion object {
        private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        fun of(data: Map<String, String>): PushSender? {
            val id = data["sender_id"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            val name = data["sender_name"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            val conversation = data["conversation_id"]?.takeIf(uuid::matches)?.lowercase() ?: return null
            // Only a path on the server is a picture; anything else is none.
            val picture = data["sender_picture"]?.takeIf { it.startsWith("/") && !it.startsWith("//") && it.length <= 2000 }
            return PushSender(
                id,
                name,
                data["sender_kind"] == "person",
                conversation,
                data["conversation_group"] == "true",
                data["conversation_title"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 512 },
                picture,
            )
        }
    }
}
