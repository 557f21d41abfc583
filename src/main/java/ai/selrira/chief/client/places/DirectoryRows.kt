package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import kotlin.text.Regex
import kotlinx.serialization.json.JsonElement

/** Checks for directory row keys and archive keys. */
object DirectoryRows {
    /** Space, person and agent keys. */
    val placeablePattern: Regex = Regex("^(space|person|agent):[^\\s:]{1,72}$")
    val guestPattern: Regex = Regex("^guest:[^\\s:]{1,72}$")

    /**
     * The 80 cap never rejects a key the pattern accepts: "person:" plus 72 characters is 79.
     */
    fun placeable(key: String): Boolean = key.length <= 80 && placeablePattern.matches(key)
    fun readable(key: String): Boolean =
        key == "chief" || placeable(key) || (key.length <= 80 && guestPattern.matches(key))
    /** The guest key for a space, or null when it isn't readable. */
    fun guest(spaceId: String): String? = "guest:$spaceId".takeIf(::readable)
    /**
     * "chief" is readable but not archivable.
     */
    fun archivable(key: String): Boolean = placeable(key) || (key.length <= 80 && guestPattern.matches(key))
    fun archiveKey(element: JsonElement?): String? =
        ChatJson.text(element).takeIf { it != null && archivable(it) }

    /** 1 to 40 characters after trimming. */
    fun groupName(name: String): Boolean {
        // Trimming first means a name of only spaces has length 0 and is refused.
        val length = name.trim().length
        return length in 1..40
    }
}
