package ai.selrira.chief.client.places

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** One decoded entry from a collaboration log; [entry] is the entry's own JSON. */
data class CollaborationLogEntry(
    val at: Instant,
    val kind: String,
    val entry: JsonElement,
)
