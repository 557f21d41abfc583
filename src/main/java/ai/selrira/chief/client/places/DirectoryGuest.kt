/*
 * Holds one guest row of the directory and builds it from chat JSON: the companion's of reads each
 * field through the ChatJson helpers, and the init block then checks the assembled values.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * A guest in the directory, by their space and introduction, with the conversation's counts,
 * preview, last activity and archive key.
 */
data class DirectoryGuest(
    val spaceId: String,
    val introductionId: String,
    val conversationId: String?,
    val name: String,
    val unread: Int,
    val waiting: Int,
    val preview: String?,
    val lastAt: Instant?,
    val live: Boolean,
    val quiet: Boolean,
    val archiveKey: String?,
) {
    init {
        // Both ids and the name must be non-empty; of substitutes "A guest" when the name is
        // absent.
        pre(spaceId.isNotEmpty() && introductionId.isNotEmpty() && name.isNotEmpty()) {
            "a guest, by their space"
        }
        // Unread and waiting counts must each be zero or more.
        pre(unread >= 0 && waiting >= 0) { "counts are not negative" }
        // A null archive key passes; any other key must satisfy DirectoryRows.archivable.
        pre(archiveKey == null || DirectoryRows.archivable(archiveKey)) { "an archive key" }
    }

    companion object {
        /**
         * Reads a guest from JSON; null when the space id or introduction id is missing.
         */
        fun of(value: JsonElement): DirectoryGuest? =
            with(ChatJson) {
                // The return null inside the argument list leaves of before the constructor runs,
                // so a guest missing either id is never built.
                DirectoryGuest(
                    spaceId = text(value["spaceId"]) ?: return null,
                    introductionId = text(value["introductionId"]) ?: return null,
                    conversationId = text(value["conversationId"]),
                    name = text(value["name"]) ?: "A guest",
                    unread = count(value["unread"]),
                    waiting = count(value["waiting"]),
                    preview = text(value["preview"]),
                    lastAt = date(value["lastAt"]),
                    live = value["live"].bool == true,
                    quiet = value["quiet"].bool == true,
                    archiveKey = DirectoryRows.archiveKey(value["archiveKey"]),
                )
            }
    }
}
