/*
 * Models one placeable directory row parsed from a JSON object by of(), with init preconditions on
 * its key, kind, title, pinning and home list. of() returns null when the row key is missing or
 * not placeable, or when the title is missing. Absent flags read as false. Values that would break
 * a precondition are cleared: a pinned row loses its group id, and a home that isn't a list
 * becomes null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One placeable row of the directory, keyed by its row key.
 */
data class DirectoryRow(
    val rowKey: String,
    val kind: String,
    val title: String,
    val conversationId: String?,
    val muted: Boolean,
    val hidden: Boolean,
    val unread: Boolean,
    val pinned: Boolean,
    val groupId: String?,
    val at: Instant?,
    /** The built-in list this row belongs to, if any. */
    val home: DirectorySectionKey?,
) {
    init {
        pre(DirectoryRows.placeable(rowKey) && kind.isNotEmpty() && title.isNotEmpty()) {
            "a row, by its key, kind and name"
        }
        // A row is pinned or grouped, never both; of() keeps this by not reading groupId when
        // pinned is true.
        pre(!pinned || groupId == null) { "pinned or in a group, not both" }
        pre(home == null || home.isList) { "a built-in list" }
    }

    companion object {
        /** Null when the row key is missing or not placeable, or the title is missing. */
        fun of(value: JsonElement): DirectoryRow? {
            // A guest key such as "guest:abc" is readable but not placeable, so that row yields
            // null.
            val rowKey = ChatJson.text(value.get("rowKey"))
                ?.takeIf(DirectoryRows::placeable) ?: return null
            val title = ChatJson.text(value.get("title")) ?: return null
            // This is read first because it decides whether groupId is read at all.
            val pinned = value.get("pinned").bool == true
            // A missing kind falls back to the key's text before its first colon. The key
            // "agent:x1" gives "agent", which is never empty because every placeable key starts
            // with space, person or agent.
            return DirectoryRow(
                rowKey = rowKey,
                kind = ChatJson.text(value.get("kind")) ?: rowKey.substringBefore(':'),
                title = title,
                conversationId = ChatJson.text(value.get("conversationId")),
                muted = value.get("muted").bool == true,
                hidden = value.get("hidden").bool == true,
                unread = value.get("unread").bool == true,
                pinned = pinned,
                groupId = if (pinned) null else {
                    // An overlong group id is dropped, not the row: 41 characters gives null, and
                    // 40 are kept.
                    ChatJson.text(value.get("groupId"))?.takeIf { it.length <= 40 }
                },
                at = ChatJson.date(value.get("at")),
                home = DirectorySectionKey.of(value.get("home").string)?.takeIf { it.isList },
            )
        }
    }
}
