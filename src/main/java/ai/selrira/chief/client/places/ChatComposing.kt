/*
 * Holds two suspend extensions on ChatApi. Each calls one named tool through tools.call with a
 * JSON argument object, then validates the reply. suggestDestination first confirms the reply
 * echoes the request's scope, then checks the optional suggestion field by field. agentGroup sends
 * the selected mentions and leaves parsing of the reply to ChatAgentGroup.read.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/** An advisory destination for an unsent Space draft. It is not movement. */
suspend fun ChatApi.suggestDestination(
    spaceId: String,
    discussionId: String,
    revision: String,
    text: String,
    replyTo: String?,
): DraftDestination? {
    // The limit counts code points, not UTF-16 chars, so an emoji counts once toward 2,000.
    // discussionId is not checked here.
    pre(spaceId.isNotBlank() && revision.isNotEmpty() && text.isNotBlank() && text.codePointCount(0, text.length) <= 2_000) {
        "one bounded Space draft"
    }
    val value = tools.call(
        "chief_thread_suggest_destination",
        ChiefJson.objectOf(
            "spaceId" to spaceId,
            "discussionId" to discussionId,
            "revision" to revision,
            "text" to text,
            "replyTo" to replyTo,
        ),
    )
    // A reply for another space, discussion or revision is treated as unreadable. This keeps a
    // stale suggestion from being applied to a newer draft.
    if (
        value["spaceId"].string != spaceId
        || value["discussionId"].string != discussionId
        || value["revision"].string != revision
    ) throw ChiefError.unreadable("thread suggestion scope")
    // A missing or non-object suggestion means no destination, so the function returns null.
    val suggestion = (value["suggestion"] as? JsonObject) ?: return null
    val targetId = suggestion["discussionId"].string
    val title = suggestion["title"].string ?: throw ChiefError.unreadable("thread suggestion title")
    // A null target is allowed; only a present target must be a UUID. Suggesting the draft's own
    // discussion is rejected. The title limit counts chars, unlike the draft limit.
    if (title.isBlank() || title.length > 400 || targetId == discussionId || (targetId != null && !ChatApi.isUuid(targetId))) {
        throw ChiefError.unreadable("thread suggestion destination")
    }
    // The flag must be a present boolean. Absence is an error, not false.
    val requiresReply = suggestion["clearReplyRequired"].bool
        ?: throw ChiefError.unreadable("suggested reply scope")
    // The request's revision is used, which the scope check has already matched to the reply.
    return DraftDestination(targetId, title, revision, requiresReply)
}

/** Preflight one exact selected set of mentions for the Agents group. */
suspend fun ChatApi.agentGroup(
    conversationId: String,
    spaceId: String?,
    discussionId: String?,
    mentions: List<ChatMention>,
): ChatAgentGroup? {
    // Only conversationId is format-checked. spaceId and discussionId pass through unchecked.
    pre(ChatApi.isId(conversationId) && mentions.size <= 20) { "one Space conversation and its selected mentions" }
    // The "main" discussion is sent as null.
    val value = tools.call(
        "chief_message_recipients",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "spaceId" to spaceId,
            "discussionId" to discussionId?.takeIf { it != "main" },
            "group" to "agents",
            "mentions" to mentions.map { it.json() },
        ),
    )
    return ChatAgentGroup.read(value)
}
