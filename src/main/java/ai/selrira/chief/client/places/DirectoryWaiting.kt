/*
 * Turns one JSON row into a record of a place with something waiting, or null when the row lacks a
 * short key, a location, a positive count, or a conversation or space to open. The checks in of
 * mirror the init preconditions, so such rows come back as null instead of failing in pre. The
 * nested item is parsed by DirectoryWaitingItem.of and may be null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A place with something waiting: where it is, how many wait, and where to open it. */
public data class DirectoryWaiting(
    public val key: String,
    public val kind: String,
    public val where: String,
    public val ask: String?,
    public val at: Instant?,
    public val count: Int,
    public val conversationId: String?,
    public val spaceId: String?,
    public val discussionId: String?,
    public val messageId: String?,
    public val oldestAt: Instant?,
    public val older: Int,
    public val dueAt: Instant?,
    /** The actable item behind this place, if any. */
    public val item: DirectoryWaitingItem?,
) {
    init {
        pre(key.isNotEmpty() && where.isNotEmpty() && kind.isNotEmpty() && count > 0) { "a place, with something waiting" }
        pre(conversationId != null || spaceId != null) { "somewhere to open" }
        // of keeps older within this range by capping it with minOf against count.
        pre(older >= 0 && older <= count) { "no more older than wait" }
    }

    public companion object {
        /** What a row must name to be a place Chief can open. */
        public fun of(value: JsonElement): DirectoryWaiting? {
            // A key longer than 260 characters rejects the whole row; it is not cut short.
            val key = ChatJson.text(value["key"])?.takeIf { it.length <= 260 } ?: return null
            val where = ChatJson.text(value["where"]) ?: return null
            // A count of zero or less rejects the row, in line with the init rule that count be
            // positive.
            val count = ChatJson.count(value["count"]).takeIf { it > 0 } ?: return null
            val conversation = ChatJson.text(value["conversationId"])
            val space = ChatJson.text(value["spaceId"])
            if (conversation == null && space == null) return null
            // kind falls back to "chief" when absent, and older is capped at count, so count 3
            // with older 5 stores 3.
            return DirectoryWaiting(
                key = key,
                kind = ChatJson.text(value["kind"]) ?: "chief",
                where = where,
                ask = ChatJson.text(value["ask"]),
                at = ChatJson.date(value["at"]),
                count = count,
                conversationId = conversation,
                spaceId = space,
                discussionId = ChatJson.text(value["discussionId"]),
                messageId = ChatJson.text(value["messageId"]),
                oldestAt = ChatJson.date(value["oldestAt"]),
                older = minOf(count, ChatJson.count(value["older"])),
                dueAt = ChatJson.date(value["dueAt"]),
                item = DirectoryWaitingItem.of(value["item"]),
            )
        }
    }
}
