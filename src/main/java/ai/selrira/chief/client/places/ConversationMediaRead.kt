/*
 * Fetches the raw bytes of one media block from a conversation message. The target and account are
 * checked first and an invalid media reference is rejected, all before any request.
 * core.boundedBytes is then called with a path built from the message id and block index, query
 * pairs and a size cap that depends on the media kind, and an empty body counts as unreadable.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.pre

/**
 * Matches a 26-character coordinate from the given letter and digit set, in either case.
 */
internal val spaceCoordinate = Regex("[0-9A-HJKMNP-TV-Z]{26}", RegexOption.IGNORE_CASE)

suspend fun ChatApi.conversationMedia(
  conversationId: String,
  expectedAccount: String,
  media: ConversationMedia,
  discussionId: String?,
  access: ConversationOpenAccess
): ByteArray {
  pre(ConversationOpen.supportsTarget(conversationId)) { "a default, conversation or Space coordinate" }
  pre(expectedAccount.isNotBlank()) { "the original signed-in account" }
  if (!media.valid) throw ChiefError.unreadable("conversation media reference")
  return core.boundedBytes(
    "/api/v1/conversations/$conversationId/open/media/${media.messageId}/${media.blockIndex}",
    buildList {
      add("revision" to media.revision.toString())
      add("access" to access.wire)
      add("expectedAccount" to expectedAccount)
      // discussion_id is sent only for a named side window, because mainWindow turns null, empty
      // and "main" into null.
      ConversationOpen.mainWindow(discussionId)?.let { add("discussion_id" to it) }
    },
    // Size limit in bytes: 8 MiB for audio, 16 MiB otherwise.
    if (media.isAudio) 8_388_608 else 16_777_216
  ).takeIf { it.isNotEmpty() } ?: throw ChiefError.unreadable("conversation media")
}
