package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonObject

/** One subject's focus envelope. */
data class WorldFocus(
    val subject: String,
    val focus: JsonObject,
    val about: String?,
)
