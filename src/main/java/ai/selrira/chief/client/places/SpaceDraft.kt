/*
 * Turns one JSON entry into a checked draft, returning null when it has no versionId and filling a
 * missing title, version or status with defaults.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlin.math.max

/** One versioned draft in a space. */
public data class SpaceDraft(
    public val id: String,
    public val title: String,
    public val version: Int,
    public val status: String,
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a draft has an id and a title" }
        pre(version >= 1) { "versions count from 1" }
    }

    public companion object {
        public fun of(value: JsonElement): SpaceDraft? {
            // A null here lets a caller skip the entry rather than build an invalid draft.
            val id = ChatJson.text(value["versionId"]) ?: return null
            // The version is raised to at least 1, so a stored 0 or -3 becomes 1 and passes the
            // init check.
            return SpaceDraft(
                id = id,
                title = ChatJson.text(value["title"]) ?: "A proxy",
                version = max(1, ChatJson.int(value["version"]) ?: 1),
                status = ChatJson.text(value["status"]) ?: "draft",
            )
        }
    }
}
