package ai.selrira.chief.client

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Reads an ISO 8601 timestamp with an offset.
 *
 * Surrounding whitespace is trimmed; text shorter than 10 or longer than 64
 * characters is not read at all.
 */
object ChiefTime {
    /** The instant an ISO 8601 timestamp names, or null when the text does not parse as one. */
    fun date(text: String): Instant? {
        val candidate = text.trim()
        // A date alone is 10 characters, so nothing shorter can be a full timestamp.
        if (candidate.length < 10 || candidate.length > 64) return null
        return try {
            // An offset is required; a local date-time without one fails and yields null.
            OffsetDateTime.parse(candidate, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        } catch (error: DateTimeParseException) {
            null
        }
    }
}
