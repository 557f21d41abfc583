/*
 * Turns an optional string into an Instant by trying ChiefTime.date first, then a plain ISO date
 * read as midnight UTC.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

public object ChiefInstant {
    /**
     * Null, under 10 or 65+ characters returns null before parsing; a bare YYYY-MM-DD date is
     * exactly the 10-character minimum.
     */
    public fun parse(s: String?): Instant? =
        if (s == null || s.length < 10 || s.length >= 65) null else ChiefTime.date(s) ?: try {
            LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant()
        } catch (ignored: DateTimeParseException) {
            null
        }
}
