package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonObject

/**
 * A map the runner derived: the wire object with its `revision`, the text rendering, and when the
 * runner observed it.
 */
data class MemoryMapRead(
    val revision: String, val observedAt: String, val wire: JsonObject, val text: String,
) {
    companion object {
        /**
         * Parses one wire map into a read when it is the supported schema with a sound revision and
         * moment under the size ceiling; the text is cut to 64000 characters.
         */
        fun fromWire(map: JsonObject, text: String = ""): MemoryMapRead? {
            // Unlike read, an unsound map gives null here instead of throwing.
            if (map["schema"].string != "chief.memory.map/1") return null
            val revision = map["revision"].string?.takeIf { MAP_HEX64.matches(it) }
                ?: return null
            val observedAt = map["observedAt"].string
                ?.takeIf { ChiefTime.date(it) != null } ?: return null
            // This is the same byte ceiling read applies to the re-serialized map.
            if (map.toString().toByteArray().size > 3_000_000) return null
            // Over-long text is cut instead of refused, so a 70000-character text keeps its first
            // 64000.
            return MemoryMapRead(revision, observedAt, map, text.take(64000))
        }
    }
}
