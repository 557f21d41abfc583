/*
 * Reads one chief conversation from JSON: of returns null without a conversationId, otherwise
 * reads the three counts through ChatJson.count and treats missing flags as false, and init
 * rejects negative counts.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** One conversation with the chief, with its counts. */
data class DirectoryChief(
    val conversationId: String,
    val unread: Int,
    val waiting: Int,
    val markedUnread: Boolean,
    val preview: String?,
    val muted: Boolean,
    val news: Int,
) {
    init {
        // Parsed values pass only if ChatJson.count yields no negative number; direct callers must
        // keep all counts at zero or above.
        pre(conversationId.isNotEmpty() && unread >= 0 && waiting >= 0 && news >= 0) { "a conversation, with counts" }
    }

    companion object {
        /**
         * Takes a nullable element, so the imported get must accept a null receiver for these
         * lookups.
         */
        fun of(element: JsonElement?): DirectoryChief? {
            val conversationId = ChatJson.text(element["conversationId"]) ?: return null
            return DirectoryChief(
                conversationId = conversationId,
                unread = ChatJson.count(element["unread"]),
                waiting = ChatJson.count(element["waiting"]),
                markedUnread = element["markedUnread"].bool ?: false,
                preview = ChatJson.text(element["preview"]),
                muted = element["muted"].bool ?: false,
                news = ChatJson.count(element["news"]),
            )
        }
    }
}
