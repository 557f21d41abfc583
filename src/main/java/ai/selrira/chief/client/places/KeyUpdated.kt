package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

/** A key changed: what it is called now and whether the owner declared it enabled. */
class KeyUpdated(
    val id: String,
    val handle: String,
    val name: String?,
    val enabled: Boolean,
    /** What the device sent that it remembered about this key. */
    val remember: JsonElement?,
    val openUrl: String?,
)
