package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonObject

/**
 * The Working journal page comment for one tray activity.
 */
data class WorkingActivityRead(
    val observedAt: String,
    val wire: JsonObject,
    val text: String,
)
