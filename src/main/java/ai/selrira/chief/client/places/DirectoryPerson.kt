/*
 * Models one directory person parsed from a JSON object by of(), with preconditions checked in
 * init. of() returns null when the name is missing or when neither a conversation id nor a space
 * id is present; otherwise it keeps exactly one of the two, preferring the conversation. Optional
 * keys that fail the DirectoryRows checks become null instead of rejecting the person, so the
 * row-key and archive-key preconditions hold for anything of() builds.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

data class DirectoryPerson(
    val capId: String?,
    val conversationId: String?,
    val spaceId: String?,
    val userId: String?,
    val name: String,
    val introduced: Boolean,
    val unread: Int,
    val markedUnread: Boolean,
    val lastAt: Instant?,
    val picture: Picture?,
    /** The friend's row, when it is a placeable row key. */
    val rowKey: String?,
    val muted: Boolean,
    val waiting: Int,
    val news: Int,
    val archiveKey: String?,
    val archive: DirectoryListedArchive?,
) {
    /** The conversation id, or the space id when there is no conversation. */
    val id: String get() = conversationId ?: spaceId!!
    /**
     * Shows for a positive count or a manual mark, so unread 0 with markedUnread true still shows.
     */
    val showsUnread: Boolean get() = unread > 0 || markedUnread

    init {
        pre(name.isNotEmpty() && unread >= 0 && waiting >= 0 && news >= 0) {
            "a person, with counts"
        }
        // Exactly one id is set, which is what lets id use spaceId!! whenever conversationId is
        // null.
        pre((conversationId != null) != (spaceId != null)) { "a conversation or a space" }
        pre(rowKey == null || DirectoryRows.placeable(rowKey)) { "a person's row key" }
        pre(archiveKey == null || DirectoryRows.archivable(archiveKey)) { "an archive key" }
    }

    companion object {
        /** Null without a name, or without both a conversation id and a space id. */
        fun of(value: JsonElement): DirectoryPerson? {
            val name = ChatJson.text(value.get("name")) ?: return null
            val conversationId = ChatJson.text(value.get("conversationId"))
            // The space id is read only when there is no conversation id. For
            // {"conversationId":"c1","spaceId":"s1"}, spaceId becomes null and id is "c1".
            val spaceId =
                if (conversationId != null) null else ChatJson.text(value.get("spaceId")) ?: return null

            // A rowKey that isn't placeable is dropped to null, and archiveKey is filtered the
            // same way by DirectoryRows.archiveKey.
            return DirectoryPerson(
                capId = ChatJson.text(value.get("capId")),
                conversationId = conversationId,
                spaceId = spaceId,
                userId = ChatJson.text(value.get("userId")),
                name = name,
                introduced = value.get("introduced").bool == true,
                unread = ChatJson.count(value.get("unread")),
                markedUnread = value.get("markedUnread").bool == true,
                lastAt = ChatJson.date(value.get("lastAt")),
                picture = Picture.of(value.get("picture")),
                rowKey = ChatJson.text(value.get("rowKey")).let { k ->
                    k?.takeIf(DirectoryRows::placeable)
                },
                muted = value.get("muted").bool == true,
                waiting = ChatJson.count(value.get("waiting")),
                news = ChatJson.count(value.get("news")),
                archiveKey = DirectoryRows.archiveKey(value.get("archiveKey")),
                archive = DirectoryListedArchive.of(value.get("archive")),
            )
        }
    }
}
