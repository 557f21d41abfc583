/*
 * Decodes and holds one archived directory row, which is identified by an archive key or by the
 * single conversation or space it was archived by. The companion's `of` filters each JSON field,
 * checking ids, capping lengths and matching known kinds, and it returns null for a row that
 * cannot be identified before the constructor's preconditions ever run. Equality, hashing and text
 * output are written out by hand over all fourteen constructor fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** An archived directory row, known by its archive key or by the conversation or space it was
 *  archived by. */
class DirectoryArchived(
    /** The archive key, or null for a row that was archived by its conversation or space. */
    val rowKey: String?,
    val kind: String?,
    val title: String,
    val sub: String?,
    val conversationId: String?,
    val spaceId: String?,
    val agentId: String?,
    /** The agent's own conversation, if it has one. Not part of [of]'s requirements. */
    val agentConversationId: String?,
    val unread: Int,
    val news: Int,
    val markedUnread: Boolean,
    val lastAt: Instant?,
    val archivedAt: Instant?,
    val archiveVersion: String?,
) {
    /**
     * The archive key is preferred, then the conversation, then the space; the init checks require
     * at least one of these to be non-null, so the `!!` cannot throw on a constructed row.
     */
    val id: String get() = rowKey ?: conversationId ?: spaceId!!

    init {
        pre(title.isNotEmpty()) { "an archived row is named" }
        pre(rowKey == null || rowKey.let(DirectoryRows::archivable)) { "an archive key" }
        // This restates the early return in `of`, so a decoded row never trips it; only direct
        // construction can.
        pre(rowKey != null || conversationId != null || spaceId != null) {
            "an archive key, or what it was archived by"
        }
        // `of` reads a space only when no valid conversation was found, so decoded rows always
        // satisfy this.
        pre(conversationId == null || spaceId == null) { "at most one of a conversation and a space" }
        pre(unread >= 0 && news >= 0) { "counts are not negative" }
    }

    /**
     * Every field takes part, so two rows that differ only in a count or a timestamp are unequal.
     */
    override fun equals(other: Any?): Boolean = other is DirectoryArchived &&
        rowKey == other.rowKey && kind == other.kind && title == other.title && sub == other.sub &&
        conversationId == other.conversationId && spaceId == other.spaceId && agentId == other.agentId &&
        agentConversationId == other.agentConversationId && unread == other.unread &&
        news == other.news && markedUnread == other.markedUnread && lastAt == other.lastAt &&
        archivedAt == other.archivedAt && archiveVersion == other.archiveVersion

    /**
     * The hash folds the same fields as `equals` with a multiplier of 31, and a null field counts
     * as 0, so equal rows hash alike.
     */
    override fun hashCode(): Int {
        var hash = rowKey?.hashCode() ?: 0
        hash = 31 * hash + (kind?.hashCode() ?: 0)
        hash = 31 * hash + title.hashCode()
        hash = 31 * hash + (sub?.hashCode() ?: 0)
        hash = 31 * hash + (conversationId?.hashCode() ?: 0)
        hash = 31 * hash + (spaceId?.hashCode() ?: 0)
        hash = 31 * hash + (agentId?.hashCode() ?: 0)
        hash = 31 * hash + (agentConversationId?.hashCode() ?: 0)
        hash = 31 * hash + unread
        hash = 31 * hash + news
        hash = 31 * hash + markedUnread.hashCode()
        hash = 31 * hash + (lastAt?.hashCode() ?: 0)
        hash = 31 * hash + (archivedAt?.hashCode() ?: 0)
        return 31 * hash + (archiveVersion?.hashCode() ?: 0)
    }

    override fun toString(): String =
        "DirectoryArchived(rowKey=$rowKey, kind=$kind, title=$title, sub=$sub, conversationId=$conversationId, " +
            "spaceId=$spaceId, agentId=$agentId, agentConversationId=$agentConversationId, " +
            "unread=$unread, news=$news, markedUnread=$markedUnread, lastAt=$lastAt, archivedAt=$archivedAt, " +
            "archiveVersion=$archiveVersion)"

    companion object {
        /** Decode one archived row, or null when it has no title or nothing it was archived by. */
        fun of(value: JsonElement): DirectoryArchived? {
            val title = ChatJson.text(value["title"]) ?: return null
            val rowKey = DirectoryRows.archiveKey(value["rowKey"])
            // An id that `ChatApi.isId` rejects is treated as absent rather than refusing the
            // whole row.
            val conversationId = ChatJson.text(value["conversationId"])?.takeIf { ChatApi.isId(it) }
            // A space id longer than 40 characters is dropped, and it is never read alongside a
            // conversation.
            val spaceId = if (conversationId != null) null else ChatJson.text(value["spaceId"])?.takeIf { it.length <= 40 }
            if (rowKey == null && conversationId == null && spaceId == null) return null
            // An unknown kind falls back to the key's prefix: kind "folder" with row key
            // "space:abc" gives "space". A key with no colon yields the whole key, and with no key
            // the kind stays null.
            val kind = ChatJson.text(value["kind"])?.takeIf { it in kinds } ?: rowKey?.substringBefore(':')
            return DirectoryArchived(
                rowKey = rowKey,
                kind = kind,
                title = title,
                sub = ChatJson.text(value["sub"]),
                conversationId = conversationId,
                spaceId = spaceId,
                agentId = ChatJson.text(value["agentId"]),
                agentConversationId = ChatJson.text(value["agentConversationId"])?.takeIf { ChatApi.isId(it) },
                unread = ChatJson.count(value["unread"]),
                news = ChatJson.count(value["news"]),
                markedUnread = value["markedUnread"].bool ?: false,
                lastAt = ChatJson.date(value["lastAt"]),
                archivedAt = ChatJson.date(value["archivedAt"]),
                archiveVersion = ChatJson.text(value["archiveVersion"])?.takeIf { it.length <= 80 },
            )
        }

        /** The kinds an archived row may name; any other falls back to the prefix of its row key. */
        val kinds: Set<String> = setOf("space", "person", "agent", "guest")
    }
}
