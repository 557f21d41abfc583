package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The runner's memory map: reading it, the decisions behind a scope, and marking a revision seen. */
class MemoryMapApi internal constructor(private val tools: ToolClient) {

    /**
     * Reads the memory map for one zone, optionally as an overview and with the decision-actor
     * markers. [tz] names a zone by its name; [spaceId] names a space by its id. Every field the
     * map carries is checked; anything unsound fails as unreadable.
     */
    suspend fun read(
        tz: String?, overview: Boolean = false, decisionActors: Boolean = false, spaceId: String? = null,
    ): MemoryMapRead {
        // Each given name or id must be within its length range, so an empty string fails here
        // instead of being sent. The unset flags go as null, not false.
        pre(tz == null || tz.length in 1..64) { "a zone by its name" }
        pre(spaceId == null || spaceId.length in 1..40) { "a space by its id" }
        val result = tools.call("chief_memory_map", ChiefJson.objectOf(
            "tz" to tz, "spaceId" to spaceId,
            "overview" to (if (overview) true else null),
            "decisionActors" to (if (decisionActors) true else null),
        ))
        val map = get(result, "map") as? JsonObject
            ?: throw ChiefError.unreadable("chief_memory_map")
        // The revision must be exactly 64 lowercase hex characters. An uppercase or short revision
        // fails as unreadable.
        val revision = map["revision"].string?.takeIf { MAP_HEX64.matches(it) }
            ?: throw ChiefError.unreadable("chief_memory_map")
        val observedAt = map["observedAt"].string?.takeIf { ChiefTime.date(it) != null }
            ?: throw ChiefError.unreadable("chief_memory_map")
        // Text over 64000 characters fails the whole read here, whereas fromWire cuts it to that
        // length.
        val text = get(result, "text").string?.takeIf { it.length <= 64000 }
            ?: throw ChiefError.unreadable("chief_memory_map")
        // The ceiling counts the bytes of the re-serialized map, so 3,000,000 bytes passes and one
        // byte more fails.
        if (map["schema"].string != "chief.memory.map/1"
            || map.toString().toByteArray().size > 3_000_000
        ) throw ChiefError.unreadable("chief_memory_map")
        val read = MemoryMapRead(revision, observedAt, map, text)
        // This holds because the revision was taken from the same map object the read carries.
        post(read.wire["revision"].string == read.revision) { "the revision the map carries" }
        return read
    }

    /**
     * The decisions behind one scope at a map revision. The details must carry the same revision
     * that was asked for.
     */
    suspend fun decisions(scope: String, revision: String, spaceId: String? = null): JsonObject {
        // The revision must have the same 64-hex form that read accepts, so only a revision a map
        // carried can be asked about.
        pre(scope.length in 1..521 && MAP_HEX64.matches(revision)) { "a scope at a map revision" }
        pre(spaceId == null || spaceId.length in 1..40) { "a space by its id" }
        val result = tools.call("chief_memory_map", ChiefJson.objectOf(
            "decisionScope" to scope, "revision" to revision, "spaceId" to spaceId,
        ))
        val details = get(result, "details") as? JsonObject
            ?: throw ChiefError.unreadable("chief_memory_map")
        val decisions = details["decisions"] as? JsonArray
            ?: throw ChiefError.unreadable("chief_memory_map")
        // Well-formed details for a different revision are still refused, as are more than 2000
        // decisions.
        if (details["revision"].string != revision
            || decisions.size > 2000
            || details.toString().toByteArray().size > 3_000_000
        ) throw ChiefError.unreadable("chief_memory_map")
        return details
    }

    /**
     * Tells the runner which revision has been seen. It returns the moment the runner recorded
     * rather than echoing the argument.
     */
    suspend fun seen(revision: String): String {
        // Only a well-formed revision is sent, so a malformed one fails before any call.
        pre(MAP_HEX64.matches(revision)) { "the revision the map drew" }
        val result = tools.call("chief_memory_map_seen", ChiefJson.objectOf("revision" to revision))
        // The recorded moment must parse as a date, or the call fails as unreadable.
        return get(result, "seenAt").string?.takeIf { ChiefTime.date(it) != null }
            ?: throw ChiefError.unreadable("chief_memory_map_seen")
    }
}
