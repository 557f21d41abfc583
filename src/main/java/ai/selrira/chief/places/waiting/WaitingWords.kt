/*
 * Builds the strings the Waiting place shows from counts, titles and instants, checking each input
 * with pre before formatting. The time-bearing functions take now and zone as defaulted parameters
 * so callers can fix the clock, and they leave relative times to StreamWords.time.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.places.stream.StreamWords
import ai.selrira.chief.shell.Place
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The words Waiting shows. */
internal object WaitingWords {
    /**
     * The place is 1-based, so index 3 of 5 reads "3 of 5", while an index of 0 or above of fails
     * the pre check.
     */
    fun position(
        index: Int,
        of: Int,
    ): String {
        pre(index in 1..of) { "a place in the queue" }
        return "$index of $of"
    }

    /** A fold's title with when its oldest item came: the clock for today,
     *  else the date. */
    fun fold(
        title: String,
        oldest: Instant?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        pre(title.isNotEmpty()) { "a fold has words" }
        if (oldest == null) return title
        // Both instants become local dates in zone, so an item from 23:50 yesterday shows its date
        // rather than its clock, even a few minutes later.
        val day = oldest.atZone(zone).toLocalDate()
        val stamp =
            if (day == now.atZone(zone).toLocalDate()) {
                ChatTimes.clock(oldest)
            } else {
                DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()).format(day)
            }
        return "$title · oldest $stamp"
    }

    fun subtitle(count: Int): String {
        pre(count >= 0) { "a count is not negative" }
        return when (count) {
            // Zero falls back to the place's own subtitle, or to an empty string when it has none.
            0 -> Place.WAITING.subtitle.orEmpty()
            1 -> "1 thing only you can answer."
            else -> "$count things only you can answer."
        }
    }

    /** Names how many things here couldn't be read. */
    fun unreadable(count: Int): String {
        pre(count > 0) { "said only when something could not be read" }
        return "${if (count == 1) "1 thing here" else "$count things here"} couldn't be " +
            "read. This app may need an update."
    }

    /** Who asked and, when known, since when: "Who asked, time." */
    fun asked(
        asked: String,
        askedAt: Instant?,
        now: Instant = Instant.now(),
    ): String {
        pre(asked.isNotEmpty()) { "who asked" }
        return listOfNotNull(asked, askedAt?.let { StreamWords.time(it, now) })
            .joinToString(", ") + "."
    }

    /**
     * Joins whichever of job and time exist with a middle dot, and returns null rather than an
     * empty string when both are absent.
     */
    fun line(
        job: String?,
        time: Instant?,
        now: Instant = Instant.now(),
    ): String? = listOfNotNull(job, time?.let { StreamWords.time(it, now) }).joinToString(" · ").ifEmpty { null }
}
