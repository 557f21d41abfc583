/*
 * Turns the JSON body of a conversation-open response into a ConversationOpen. ConversationOpen.of
 * rejects the body unless the schema, cursor, ids, message count, scope, window and paging flags
 * all check out. From the checked body it builds a normalized presentation snapshot, which is fed
 * through ConversationHistoryBatch.keys into a ThreadPage. It also derives a separate history-v1
 * snapshot, waiting questions, unread state and per-message own facts. supportsTarget and
 * mainWindow are shared with the media read path, so both sides judge targets and windows the same
 * way.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class ConversationOpen(
  val conversationId: String,
  val sharedId: String?,
  val spaceId: String?,
  private val discussionId: String?,
  private val current: Boolean,
  private val title: String?,
  val journalCursor: Long,
  val page: ThreadPage,
  val after: String?,
  val readReceiptsEnabled: Boolean?,
  val waitingQuestions: List<WaitingQuestion>?,
  private val unread: Boolean,
  val historySnapshot: JsonElement,
  val includesSharedWork: Boolean,
  val ownWindowFacts: Map<String, ThreadMessageOwnFacts>?
) {
  companion object {
    /**
     * Accepts "default", a UUID or a Space coordinate; any other target is refused before a
     * request.
     */
    fun supportsTarget(target: String): Boolean =
      target == "default" || ChatApi.isUuid(target) || spaceCoordinate.matches(target)

    internal fun of(
      value: JsonElement,
      target: String,
      expectedWindow: String?,
      maxMessages: Int,
      access: ConversationOpenAccess
    ): ConversationOpen {
      val cursorValue = get(value, "cursor")
      // The cursor may come as a JSON string or a bare number, so both "42" and 42 give 42L;
      // anything else gives null and fails the check below.
      val cursor = (cursorValue.string ?: cursorValue?.toString())?.toLongOrNull()
      val conversationId =
        get(value, "conversation_id").string.takeIf { it != null && ChatApi.isUuid(it) }
      val current = get(value, "current").bool
      val window = get(value, "window")
      val messages = get(window, "messages").array
      val hasOlder = get(window, "has_older").bool
      val hasNewer = get(window, "has_newer").bool
      // Rejects the body unless the schema is exactly 1, the cursor is non-negative, all required
      // fields are present and the window holds no more than maxMessages messages.
      if (
        get(value, "schema_version").int != 1 || cursor == null || cursor < 0 ||
        conversationId == null || current == null || messages == null ||
        messages.size > maxMessages || hasOlder == null || hasNewer == null
      ) {
        throw ChiefError.unreadable("conversation open")
      }
      val sharedId = get(value, "shared_id").string
      val spaceId = get(value, "space_id").string
      val discussionId = get(value, "discussion_id").string
      val before = get(window, "before").string
      val after = get(window, "after").string
      val expected = mainWindow(expectedWindow)
      // A non-default target has to name this conversation, its shared copy or its Space.
      if (
        (sharedId != null && !ChatApi.isUuid(sharedId)) ||
        (
          target != "default" &&
            listOfNotNull(conversationId, sharedId, spaceId).none { it.equals(target, ignoreCase = true) }
          )
      ) {
        throw ChiefError.unreadable("conversation window scope")
      }
      // The paging flags must agree with the presence of the paging cursors.
      if (
        mainWindow(discussionId) != expected ||
        hasOlder != (before?.isNotEmpty() == true) ||
        hasNewer != (after?.isNotEmpty() == true)
      ) {
        throw ChiefError.unreadable("conversation window scope")
      }
      // A conversation that is no longer current is returned only to RETAINED access; everyone
      // else gets NOT_FOUND.
      if (!current && access != ConversationOpenAccess.RETAINED) {
        throw ChiefError(ChiefError.Code.NOT_FOUND, "Access to this conversation ended.")
      }

      // Without a presentation object, the whole response object is used as the base snapshot.
      val presentation = get(value, "presentation").obj
        ?: value.obj
        ?: emptyMap()
      val snapshot = presentation.toMutableMap()
      // The value is non-null here because a missing messages array was already rejected.
      snapshot["messages"] = get(window, "messages")!!
      snapshot["shared"] = JsonPrimitive(sharedId != null || spaceId != null)
      snapshot["has_more"] = JsonPrimitive(hasOlder)
      snapshot.remove("cursor")
      before?.let { snapshot["before"] = JsonPrimitive(it) }
      get(value, "event_cursor")?.let { snapshot["event_cursor"] = it }
      val read = get(value, "read") ?: snapshot["read"]
      // Non-object read entries are dropped. An entry with only logical_read_seq gains up_to_seq,
      // so {"logical_read_seq":7} becomes {"logical_read_seq":7,"up_to_seq":7}.
      read.array?.let { entries ->
        snapshot["read"] = JsonArray(entries.mapNotNull { entry ->
          val fields = entry.obj ?: return@mapNotNull null
          val seq = get(entry, "up_to_seq") ?: get(entry, "logical_read_seq")
          seq?.let { JsonObject(fields + ("up_to_seq" to it)) } ?: entry
        })
      }
      val normalizedPresentation = JsonObject(snapshot)
      val keys = ConversationHistoryBatch.keys(normalizedPresentation)
      val thread = ThreadPage.of(keys, conversationId)
      // Every raw message must survive parsing into the thread with a UUID id, or the window is
      // rejected.
      if (thread.messages.size != messages.size || thread.messages.any { !ChatApi.isUuid(it.id) }) {
        throw ChiefError.unreadable("conversation window messages")
      }
      val questionArray = get(value, "questions") ?: snapshot["questions"]
      // Only the first 100 entries are read and invalid ones are dropped; for a repeated owner and
      // id pair the first one is kept.
      val questions = questionArray.array
        ?.take(100)
        ?.mapNotNull(WaitingQuestion::of)
        ?.distinctBy { it.ownerId to it.id }
      val marked = get(get(value, "read_state"), "marked_unread").bool == true
      val previouslyRead = ChatJson.int(get(get(value, "read_state"), "up_to_seq")) ?: 0
      // The conversation is unread if it is marked so or the watermark is past the read sequence.
      // A watermark of 12 against an up_to_seq of 10 is unread, and both missing gives 0 > 0,
      // which is read.
      val tail = ChatJson.int(get(value, "message_watermark")) ?: 0
      // The history object is always a full snapshot with no events and has_more false, so it does
      // not depend on any earlier history.
      val history = ChiefJson.objectOf(
        "schema_version" to 1,
        "projection" to "history-v1",
        "cursor" to cursor.toString(),
        "mode" to "snapshot",
        "has_more" to false,
        "events" to emptyList<JsonElement>(),
        "snapshot" to ChiefJson.objectOf(
          "messages" to get(window, "messages"),
          "shared_id" to sharedId,
          "has_older" to hasOlder,
          "before" to before,
          "read" to snapshot["read"],
          "read_receipts_enabled" to get(value, "read_receipts_enabled")
        )
      )
      // Reads at most 200 entries, lowercases their ids and skips entries that
      // ThreadMessageOwnFacts.of rejects.
      val ownFacts = get(get(value, "own_window_facts"), "messages").obj?.let { facts ->
        facts.entries.take(200).mapNotNull { (id, entry) ->
          ThreadMessageOwnFacts.of(entry)?.let { id.lowercase() to it }
        }.toMap()
      }
      // Shared work counts as included only with the exact projection name and a work array.
      val workAvailable =
        get(value, "work_projection").string == "message-window-v1" &&
          get(value, "work").array != null
      return ConversationOpen(
        conversationId,
        sharedId,
        spaceId,
        discussionId,
        current,
        get(value, "title").string,
        cursor,
        thread,
        after,
        get(value, "read_receipts_enabled").bool,
        questions,
        marked || tail > previouslyRead,
        history,
        workAvailable,
        ownFacts
      )
    }

    internal fun mainWindow(value: String?): String? =
      value?.lowercase()?.takeIf { it.isNotEmpty() && it != "main" }
  }
}
