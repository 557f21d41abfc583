package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The archive state of an archived record the feed listed.
 */
data class DirectoryListedArchive(
    /** The archive time, when the feed named one. */
    val archivedAt: Instant?,
    /** The archive's version, at most 80 characters. */
    val version: String,
) {
    init {
        pre(version.isNotEmpty() && version.length <= 80) { "an archive's version" }
    }

    companion object {
        /**
         * Read the archive state the feed carried; null when the element is no
         * object or carries no version of at most 80 characters.
         */
        fun of(element: JsonElement?): DirectoryListedArchive? {
            // Null, arrays and primitives all give null rather than a state.
            if (element !is JsonObject) return null
            // An over-long version gives null here instead of failing the init check.
            val version = ChatJson.text(element["archiveVersion"])
                ?.takeIf { it.length <= 80 } ?: return null
            // A missing archivedAt still yields a state, with a null time.
            return DirectoryListedArchive(ChatJson.date(element["archivedAt"]), version)
        }
    }
}
