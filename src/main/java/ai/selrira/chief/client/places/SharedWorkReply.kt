package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get

import kotlinx.serialization.json.JsonElement

/**
 * A reply seen in a shared conversation: the space it belongs to, the message, and the thread it
 * was in.
 */
data class SharedWorkReply private constructor(
  /** The space the reply belongs to. */
  val spaceId: String,
  /** The space's display name. */
  val spaceName: String,
  /** The reply's message id. */
  val messageId: String,
  /** The thread's root id. */
  private val rootId: String,
  /** Whether [rootId] names a discussion even when it is the reply itself. */
  private val namedDiscussion: Boolean,
) {
  /** The discussion the reply is in; null when the reply is itself the root of an unnamed thread. */
  val discussionId: String?
    get() = if (!namedDiscussion && rootId == messageId) null else rootId

  companion object {
    /** Returns null unless every field is present and valid. */
    fun of(element: JsonElement?): SharedWorkReply? {
      // Both snake_case and camelCase keys are accepted, and the snake_case key wins when both are
      // present.
      val space = ChatJson.text(element["space_id"] ?: element["spaceId"])?.takeIf(FilingIds::isSpace) ?: return null
      val name =
        ChatJson.text(element["space_name"] ?: element["spaceName"])
          ?.takeIf { it.isNotBlank() && it.length <= 200 } ?: return null
      val message = ChatJson.text(element["message_id"] ?: element["messageId"])?.takeIf { ChatApi.isUuid(it) } ?: return null
      val root = ChatJson.text(element["root_id"] ?: element["rootId"])?.takeIf { ChatApi.isUuid(it) } ?: return null
      // The flag must be an explicit boolean, so a missing or non-boolean value rejects the reply.
      val namedDiscussion = (element["named_discussion"] ?: element["namedDiscussion"]).bool ?: return null
      // Lowercasing after the UUID check lets discussionId compare rootId with messageId
      // regardless of the case they arrived in.
      return SharedWorkReply(
        spaceId = space,
        spaceName = name,
        // Ids are kept in lower case.
        messageId = message.lowercase(),
        rootId = root.lowercase(),
        namedDiscussion = namedDiscussion,
      )
    }
  }
}
