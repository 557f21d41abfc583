package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** A machine of yours, as the tool reports it. */
data class Machine(
    val deviceId: String,
    val name: String?,
    val online: Boolean?,
    val state: String?,
    val lastSeenAt: String?,
) {
    /** Uses the online flag when present, otherwise the reported state. */
    val isOnline: Boolean get() = online ?: (state == "online")

    /**
     * A blank or whitespace-only name falls back to the generic title.
     */
    val title: String get() = name?.trim()?.ifEmpty { null } ?: "A machine of yours"

    companion object {
        fun of(value: JsonElement): Machine? {
            // An entry without a non-empty deviceId is dropped; every other field may be missing
            // and stays null.
            val id = value["deviceId"]?.string?.takeIf { it.isNotEmpty() } ?: return null
            return Machine(
                id,
                value["name"]?.string,
                value["online"]?.bool,
                value["state"]?.string,
                value["lastSeenAt"]?.string,
            )
        }
    }
}
