package ai.selrira.chief.places.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The times the chat shows, in the phone's own zone. */
object ChatTimes {
    /** The time of day, e.g. "9:05". */
    fun clock(at: Instant): String =
        DateTimeFormatter.ofPattern("H:mm", Locale.getDefault()).format(at.atZone(ZoneId.systemDefault()))

    /** The day: "Today", "Yesterday", a date this year ("Mon 3 Mar"), or a full date. */
    fun day(at: Instant, now: Instant = Instant.now()): String {
        val zone = ZoneId.systemDefault()
        val date = at.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        return when {
            date == today -> "Today"
            date == today.minusDays(1) -> "Yesterday"
            date.year == today.year -> DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()).format(date)
            else -> DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()).format(date)
        }
    }

    /** The time alone today, else the day with its time, e.g. "Yesterday, 9:05". */
    fun friendly(at: Instant, now: Instant = Instant.now()): String {
        val zone = ZoneId.systemDefault()
        if (at.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate()) return clock(at)
        return day(at, now) + ", " + clock(at)
    }
}
