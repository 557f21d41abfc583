/*
 * Reads one discussion from JSON into a record whose init block checks the root id and title for
 * being non-empty and the three counts for not being negative. `of` needs only `rootId` and
 * otherwise fills gaps: a missing title becomes "A discussion", absent people or times stay null,
 * and absent flags read as false.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A discussion in a space. */
data class SpaceDiscussion(
    /** The root message id. */
    val id: String,
    val title: String,
    /** Who started it, if known. */
    val startedBy: SpacePersonRef?,
    /** When it began; null where unknown. */
    val startedAt: Instant?,
    val lastAt: Instant?,
    val replies: Int,
    /** Messages since you last looked. */
    val unread: Int,
    /** Messages that wait on you. */
    val waiting: Int,
    val archived: Boolean,
    val pinned: Boolean,
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a discussion has a root and a name" }
        pre(replies >= 0 && unread >= 0 && waiting >= 0) { "counts are not negative" }
    }

    companion object {
        fun of(element: JsonElement?): SpaceDiscussion? {
            // With no `rootId` text it returns null rather than throwing, so a caller reading a
            // list can skip such an entry.
            val id = ChatJson.text(element["rootId"]) ?: return null
            // The title fallback keeps a missing title from failing the non-empty check in `init`.
            return SpaceDiscussion(
                id = id,
                title = ChatJson.text(element["title"]) ?: "A discussion",
                startedBy = SpacePersonRef.of(element["startedBy"]),
                startedAt = ChatJson.date(element["startedAt"]),
                lastAt = ChatJson.date(element["lastAt"]),
                replies = ChatJson.count(element["replyCount"]),
                unread = ChatJson.count(element["unread"]),
                waiting = ChatJson.count(element["waiting"]),
                archived = element["archived"].bool ?: false,
                pinned = element["pinned"].bool ?: false,
            )
        }
    }
}
