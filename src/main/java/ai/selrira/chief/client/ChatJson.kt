package ai.selrira.chief.client

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Conversion helpers that read tolerant JSON shapes.
object ChatJson {
    /**
     * Reads a scalar JSON value as a trimmed string, or an integral
     * number as its digits. Null when it is neither or is blank.
     */
    fun text(element: JsonElement?): String? {
        element.string?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        element.int?.let { return it.toString() }
        element.number?.let { n ->
            if (n == Math.rint(n) && Math.abs(n) < 9e15) return n.toLong().toString()
        }
        return null
    }

    /** Reads a JSON number or a numeric string as an int. */
    fun int(element: JsonElement?): Int? = element.int ?: element.string?.trim()?.toIntOrNull()

    /**
     * Reads an optional count. Absent or non-numeric is 0; a negative value
     * is clamped up to 0.
     */
    fun count(element: JsonElement?): Int {
        // E.g. -3 gives 0, "7" gives 7, absent gives 0.
        val n = maxOf(0, int(element) ?: 0)
        check(ContractKind.POSTCONDITION, n >= 0) { "a count" }
        return n
    }

    /** Reads a date string through [ChiefTime]. Null when absent or unparseable. */
    fun date(element: JsonElement?): Instant? = element.string?.let { ChiefTime.date(it) }

    // Re-cases camelCase keys to snake_case, recursively. Values are
    // never touched, only keys.
    fun snakeKeys(value: JsonElement): JsonElement =
        when (value) {
            is JsonObject -> {
                val out =
                    LinkedHashMap<String, JsonElement>(value.size.coerceAtLeast(16))
                for ((k, child) in value) {
                    // E.g. "orgId" becomes "org_id"; keys already in snake_case pass through
                    // unchanged.
                    val key = k.replace(Regex("[A-Z]")) { "_" + it.value.lowercase() }
                    out[key] = snakeKeys(child)
                }
                val result = JsonObject(out)
                // Fails when two keys collapse into one, such as "orgId" and "org_id".
                check(ContractKind.POSTCONDITION, result.size == value.size) { "each key once" }
                result
            }
            is JsonArray -> JsonArray(value.map { snakeKeys(it) })
            else -> value
        }
}
