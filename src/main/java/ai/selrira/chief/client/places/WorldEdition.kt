package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonObject

/** Projection anatomy for one appeared changed edition. */
data class WorldEdition(
    val revision: String,
    val observedAt: String,
    val expiresAt: String,
    val memoryAvailable: Boolean,
    val wire: JsonObject,
)
