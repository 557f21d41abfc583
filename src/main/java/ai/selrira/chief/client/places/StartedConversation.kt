package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * What starting a conversation answered: the conversation or cap it opened, or that an
 * invitation went out instead.
 */
class StartedConversation(
    /** The conversation's id, or the cap's when the answer names no conversation; null when [invited]. */
    val conversationId: String?,
    val invited: Boolean,
) {
    companion object {
        /** The answer into its place. */
        fun of(answer: JsonElement): StartedConversation {
            // Only the exact status "invited" counts; a missing or different status is read as
            // something opened.
            val invited = answer["status"].string == "invited"
            // When invited, any id in the answer is dropped. Otherwise conversationId wins over
            // capId, and if both are missing the id is null.
            return StartedConversation(
                conversationId =
                    if (invited) null else ChatJson.text(answer["conversationId"]) ?: ChatJson.text(answer["capId"]),
                invited = invited,
            )
        }
    }
}
