/*
 * Reads or changes the caller's participation in one shared chat through
 * chief_conversation_participation. It checks every field of the reply before building a
 * ChatListeningState, and listeningWords turns a mode into display text.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Any mode other than the two named here displays as Off.
 */
fun listeningWords(mode: String): String = when (mode) {
    "listening" -> "Listening"
    "mention_only" -> "When asked"
    else -> "Off"
}

/** Read or set one authorized member's own shared-chat participation. */
suspend fun ChiefApi.chatListening(
    conversationId: String? = null,
    spaceId: String? = null,
    mode: String? = null,
): ChatListeningState {
    // Exactly one of conversationId and spaceId must be given; a set spaceId names the argument,
    // otherwise conversationId is sent.
    pre((conversationId == null) != (spaceId == null)) { "one shared chat" }
    pre(mode == null || mode in setOf("listening", "mention_only", "off")) { "one participation choice" }
    val key = if (spaceId == null) "conversationId" else "spaceId"
    val id = spaceId ?: conversationId!!
    val arguments = buildMap<String, JsonElement> {
        put(key, JsonPrimitive(id))
        // Without a mode the arguments carry only the id, which is the read case.
        if (mode != null) put("mode", JsonPrimitive(mode))
    }
    val value = tools.call("chief_conversation_participation", JsonObject(arguments))
    val returnedMode = value["mode"].string
    val status = value["status"].string
    val count = value["listeningCount"].int
    val followers = value["followers"].array
    // The reply is rejected when the mode is not one of the three choices, a field is missing, the
    // count is negative, more than 1,000 followers return, or a requested mode came back
    // different.
    if (returnedMode !in setOf("listening", "mention_only", "off") ||
        status == null || count == null || count < 0 || followers == null ||
        followers.size > 1_000 || (mode != null && returnedMode != mode)
    ) {
        throw ChiefError.unreadable("chief_conversation_participation")
    }
    return ChatListeningState(
        mode = returnedMode!!,
        status = status,
        count = count,
        followers = followers.map { follower ->
            val userId = follower["userId"].string
            val name = follower["name"].string
            val activeMode = follower["mode"].string
            // Each follower needs a non-blank userId, a name and a known mode, or the whole reply
            // fails.
            if (userId.isNullOrBlank() || name == null || activeMode !in setOf("listening", "mention_only", "off")) {
                throw ChiefError.unreadable("chief_conversation_participation")
            }
            ChatListeningFollower(userId, name, activeMode!!)
        },
    )
}
