/*
 * Parses one folder entry from JSON into a checked record, returning null when the path is missing
 * or outside 1 to 1,040 characters. Optional fields are read leniently, and the excluded and added
 * marks are parsed by KeyFolderMark.of.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One folder of a [KeyLocal].
 *
 * [excluded] and [added] mark who excluded or added the folder, and when. A folder
 * is on while it has no [excluded] mark.
 */
public data class KeyFolder(
    public val path: String,
    public val foundBy: String?,
    public val sessions: Int?,
    public val lastReadAt: String?,
    public val state: String?,
    public val excluded: KeyFolderMark?,
    public val added: KeyFolderMark?,
) {
    init {
        pre(path.length in 1..1_040) { "a folder has a bounded path" }
        pre(sessions == null || sessions >= 0) { "a count of sessions" }
    }

    /**
     * Only the excluded mark decides this; an added mark has no effect on it.
     */
    public val on: Boolean get() = excluded == null

    public companion object {
        public fun of(value: JsonElement): KeyFolder? {
            // A bad path rejects the whole entry, so the constructor's path check is never reached
            // from here; for example, an empty path string gives null.
            val path = value.get("path").string?.takeIf { it.length in 1..1_040 } ?: return null
            // A negative session count becomes null here instead of failing the init check; for
            // example, -1 gives sessions = null.
            return KeyFolder(
                path = path,
                foundBy = ChatJson.text(value.get("foundBy")),
                sessions = ChatJson.int(value.get("sessions"))?.takeIf { it >= 0 },
                lastReadAt = ChatJson.text(value.get("lastReadAt")),
                state = ChatJson.text(value.get("state")),
                excluded = KeyFolderMark.of(value.get("excluded")),
                added = KeyFolderMark.of(value.get("added")),
            )
        }
    }
}
