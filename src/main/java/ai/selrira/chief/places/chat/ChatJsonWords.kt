/*
 * Turns JSON values into indented text with object keys sorted, and formats instants as localized
 * date-time strings. pretty runs each value through the private sorted copy before encoding, so
 * objects with the same keys print the same way whatever their insertion order.
 */
package ai.selrira.chief.places.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Formatting helpers for JSON values and timestamps.
 */
object ChatJsonWords {
    /**
     * Shared encoder; prettyPrint makes output span multiple indented lines.
     */
    private val format = Json { prettyPrint = true }

    fun pretty(value: JsonElement): String =
        format.encodeToString(JsonElement.serializer(), sorted(value))

    /**
     * Full date with medium time, using the default locale and the JVM's default zone, so the text
     * varies with machine settings.
     */
    fun full(at: Instant): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
            .format(at)

    /**
     * Same zone and locale handling as full, but with a medium date and a short time for compact
     * display.
     */
    fun stamp(at: Instant): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(at)

    /** Deep-copy JSON with object keys sorted (case-sensitive). Preserves array order. */
    private fun sorted(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.toSortedMap().mapValues { sorted(it.value) })
        is JsonArray -> JsonArray(element.map { sorted(it) })
        else -> element
    }
}
