package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A person in the chat. `userId`+`name` required; a person with no usable id
 * is dropped, and one with no name falls back to the handle or "Someone".
 *
 * @property agents Wire-parsed: a malformed agent id is skipped, not fatal.
 * @property email Validated shape (at most 254 chars, `@` present), not
 * deliverability. A string that fails is null, not rejected.
 */
data class ChatParticipant(
    val userId: String,
    val name: String,
    val handle: String?,
    val you: Boolean,
    val agents: List<ChatParticipantAgent>,
    val picture: Picture?,
    val email: String?,
) {
    init {
        pre(userId.isNotEmpty() && name.isNotEmpty()) { "someone, by id and name" }
    }

    companion object {
        fun of(value: JsonElement): ChatParticipant? {
            val userId = ChatJson.text(value["userId"]) ?: return null
            // Stricter than the init check: an all-space id is non-empty but still dropped here,
            // as is any id over 40 chars.
            if (userId.isBlank() || userId.length > 40) return null
            // The name falls back to the handle, then "Someone", so a person without a name is
            // still kept.
            val name = ChatJson.text(value["name"]) ?: ChatJson.text(value["handle"]) ?: "Someone"
            return ChatParticipant(
                userId = userId,
                name = name,
                handle = ChatJson.text(value["handle"]),
                you = value["you"]?.bool == true,
                agents = (value["agents"]?.array ?: emptyList()).mapNotNull { ChatParticipantAgent.of(it) },
                picture = Picture.of(value["picture"]),
                email =
                    ChatJson.text(value["email"])?.takeIf { it.length <= 254 && '@' in it },
            )
        }
    }
}
