package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

/** A zone and the provenance that came with it. */
class OwnerZone(
    /** The zone, or null. */
    val zone: String?,
    /** The provenance value, or null when there is none. */
    val provenance: JsonElement?,
)
