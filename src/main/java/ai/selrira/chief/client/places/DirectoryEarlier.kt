/*
 * Reads one conversation listed under Earlier: of maps kind to the shared flag and, for a space,
 * to a required spaceId, the init block checks that only shared entries carry a space, and ended
 * derives from shared and state.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A conversation listed under Earlier. A space's is shared and carries its space; a shared one
 * whose state is no longer active has ended.
 */
data class DirectoryEarlier(
    val conversationId: String,
    val shared: Boolean,
    val capId: String?,
    val state: String?,
    val title: String,
    val sub: String?,
    val picture: Picture?,
    val spaceId: String?,
) {
    init {
        pre(conversationId.isNotEmpty() && title.isNotEmpty() && (spaceId == null || (shared && spaceId.isNotEmpty()))) {
            "a conversation, named; a space's is with someone"
        }
    }

    /**
     * Unshared entries never end, nor does a shared one with no state; for a shared entry, state
     * "archived" gives true and null gives false.
     */
    val ended: Boolean get() = shared && state != null && state != "active"

    companion object {
        fun of(value: JsonElement): DirectoryEarlier? {
            val conversationId = ChatJson.text(value["conversationId"]) ?: return null
            val kind = value["kind"].string
            return DirectoryEarlier(
                conversationId = conversationId,
                shared = kind == "shared" || kind == "space",
                capId = ChatJson.text(value["capId"]),
                state = ChatJson.text(value["state"]),
                title = ChatJson.text(value["title"]) ?: "Conversation",
                sub = ChatJson.text(value["sub"]),
                picture = Picture.of(value["picture"]),
                spaceId = if (kind == "space") ChatJson.text(value["spaceId"]) ?: return null else null,
            )
        }
    }
}
