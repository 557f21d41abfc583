/*
 * Builds a who-and-when mark from JSON, returning null unless both a valid by and an at text are
 * present.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * Who flipped a folder, and when.
 */
public data class KeyFolderMark(
    public val by: KeyFolderBy,
    public val at: String,
) {
    public companion object {
        public fun of(element: JsonElement?): KeyFolderMark? {
            val by = KeyFolderBy.of(element.get("by")) ?: return null
            // A missing at drops the whole mark, so a folder whose excluded mark lacks one counts
            // as on.
            return KeyFolderMark(by, ChatJson.text(element.get("at")) ?: return null)
        }
    }
}
