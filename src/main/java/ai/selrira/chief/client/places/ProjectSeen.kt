package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** What changed in a project's lines since the owner last looked. */
class ProjectSeen(
    /** When they last looked, as the server wrote it. */
    val seenAt: String?,
    val new: Int,
    val reworded: Int,
    /** They have never looked. */
    val firstLook: Boolean,
    /** The counts are floors: more may have changed. */
    val bounded: Boolean,
) {
    /** Something changed since. */
    val news: Boolean get() = firstLook || new > 0 || reworded > 0

    companion object {
        fun of(value: JsonElement?): ProjectSeen? {
            if (value == null || value.bool == false) return null
            return ProjectSeen(
                seenAt = ChatJson.text(value["seenAt"]),
                new = ChatJson.count(value["new"]),
                reworded = ChatJson.count(value["reworded"]),
                firstLook = value["firstLook"].bool == true,
                bounded = value["bounded"].bool == true,
            )
        }
    }
}
