package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One page of session messages and the opaque cursor that reads the next page. A message
 * with an id appears at most once; on decoding, only the first occurrence of each id is kept
 * and messages without an id are kept as they come.
 */
data class SessionMessagePage(
    /** Messages with an id carry it at most once */
    val messages: List<SessionMessage>,
    /** The opaque cursor to the next page, if any */
    val next: String?,
) {

    init {
        // Messages without an id are left out of both counts, so any number of them may appear.
        val distinct = messages.mapNotNull { it.id }.toSet()
        pre(distinct.size == messages.mapNotNull { it.id }.size) { "each message once" }
        val length = next?.length
        pre(next == null || ((length ?: 0) in 1..500)) { "an opaque bounded cursor" }
    }

    companion object {
        fun of(answer: JsonElement, limit: Int): SessionMessagePage {
            pre(limit in 1..50) { "a bounded page" }
            val seen = mutableSetOf<String>()
            // Duplicates are filtered before take, so repeats never use up page slots: ids a, b,
            // a, c with limit 2 give a, b.
            val messages = (answer["messages"].array ?: throw ChiefError.unreadable("chief_inbox_list"))
                .map { SessionMessage.of(it) }
                .filter { it.id == null || seen.add(it.id) }
                .take(limit)
            // A cursor outside 1 to 500 characters becomes null instead of failing the init check,
            // so the page reads as the last one.
            val next = answer["next"].string?.takeIf { it.length > 0 && it.length <= 500 }
            return SessionMessagePage(messages, next).also {
                post(it.messages.size <= limit) { "at most a page" }
            }
        }

        /** A page request for one session's messages, or all of them */
        fun input(group: MessageGroup?, sessionId: String?, cursor: String?, limit: Int): JsonObject {
            pre(limit in 1..50) { "a bounded page" }
            val length = sessionId?.length
            // Null asks for every session; a blank id or one over 200 characters is refused.
            pre(sessionId == null || (!sessionId.isBlank() && (length ?: 0) <= 200)) { "one session, or all of them" }
            val continuation = cursor?.length
            pre(cursor == null || ((continuation ?: 0) in 1..500)) { "an opaque bounded cursor" }
            return ChiefJson.objectOf(
                "group" to group?.wire,
                "sessionId" to sessionId,
                "cursor" to cursor,
                "limit" to limit,
            )
        }
    }
}
