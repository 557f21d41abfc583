package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonObject

/** A change the sync pull says to write locally. */
data class SyncChange(val model: String, val id: String, val data: JsonObject?)
