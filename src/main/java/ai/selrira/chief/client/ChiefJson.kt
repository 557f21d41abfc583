package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ─── JSON ───────────────────────────────────────────────────────────────────

object ChiefJson {
    val format = Json {
        // Unknown fields are tolerated rather than fatal.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and absent nullable fields decode as null.
        explicitNulls = false
    }

    /** Build a JSON object from field pairs, omitting null values. */
    fun objectOf(vararg fields: Pair<String, Any?>): JsonObject {
        // Sorting by name gives a stable field order; null-valued pairs drop out before the
        // duplicate check.
        val kept = fields.filter { it.second != null }.sortedBy { it.first }
        pre(kept.map { it.first }.toSet().size == kept.size) { "each field once" }
        return JsonObject(kept.associate { it.first to element(it.second) })
    }

    /**
     * Lists keep null items as JsonNull; maps drop null-valued entries, and their keys go through
     * toString().
     */
    fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map(::element))
        is Map<*, *> -> JsonObject(
            value.entries.filter { it.value != null }.associate { it.key.toString() to element(it.value) }
        )
        else -> {
            // A non-JSON value is a programmer error.
            pre(false) { "a JSON value" }
            JsonNull
        }
    }

    /** Parse Chief's JSON, normalizing a decode failure into Chief's own error. */
    fun parse(body: String, what: String): JsonElement = try {
        // Either exception type is treated as unreadable input; the original cause is not kept,
        // only `what`.
        format.parseToJsonElement(body)
    } catch (e: SerializationException) {
        throw ChiefError.unreadable(what)
    } catch (e: IllegalArgumentException) {
        throw ChiefError.unreadable(what)
    }
}
