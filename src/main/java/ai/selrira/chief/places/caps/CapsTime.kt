package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * Time-relative phrasing for the caps screens. Postconditions `check`
 * the string is non-empty.
 */
object CapsTime {
    /**
     * Read on every access, so a change of system zone applies from the next call.
     */
    val zone: ZoneId get() = ZoneId.systemDefault()

    /** Parse an ISO-8601 instant; null for a null or empty string. */
    fun iso(s: String?): Instant? = if (s.isNullOrEmpty()) null else ChiefTime.date(s)

    /** Expiry relative to now: "Ending now" / "2 hours left" / "5 days left" / "No expiry". */
    fun left(expires: Instant?, now: Instant): String {
        if (expires == null) return "No expiry"
        val secs = Duration.between(now, expires).seconds
        val out = when {
            // A past or exactly-now expiry never produces a negative or zero count.
            secs <= 0 -> "Ending now"
            // Days start at 48 hours: 47 hours reads "47 hours left", 100 hours "4 days left"
            // (integer division).
            secs >= 2 * 86_400 -> "${secs / 86_400} days left"
            // Under two hours falls to minutes, floored at 1: 30 seconds gives "1 min left", 119
            // minutes "119 min left".
            secs >= 2 * 3_600 -> "${secs / 3_600} hours left"
            else -> "${maxOf(1L, secs / 60)} min left"
        }
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /** Future horizon: "now" / "in 2 hours" / "in 5 days". */
    fun ahead(end: Instant, now: Instant): String {
        val secs = Duration.between(now, end).seconds
        val out = when {
            secs <= 0 -> "now"
            secs >= 2 * 86_400 -> "in ${secs / 86_400} days"
            secs >= 2 * 3_600 -> "in ${secs / 3_600} hours"
            else -> "in ${maxOf(1L, secs / 60)} min"
        }
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /**
     * Moment relative to [now]: today → "9:42" · yesterday → "Yesterday" · within six
     * days → weekday ("Tue") · older → "1 Jul".
     */
    fun past(date: Instant, now: Instant): String {
        val d = date.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        val out = when {
            d == today -> time(date)
            d == today.minusDays(1) -> "Yesterday"
            // Reached only after today and yesterday. The isBefore guard keeps future instants,
            // whose negative duration is also under six days, from becoming weekday names; they
            // fall to day().
            Duration.between(date, now).seconds < 6 * 86_400 && date.isBefore(now) ->
                date.atZone(zone).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
            else -> day(date)
        }
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /**
     * How long ago: "just now" / "17 min ago" within the hour; beyond that it reuses
     * [past] ("9:42" / "Yesterday" / "Mon" / "27 May").
     */
    fun ago(date: Instant, now: Instant): String {
        val secs = Duration.between(date, now).seconds
        val out = when {
            // A future date gives negative secs, matching neither range, so it falls through to
            // past().
            secs in 0..59 -> "just now"
            secs in 60..3_599 -> "${secs / 60} min ago"
            else -> past(date, now)
        }
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /** Is the instant on today's date? */
    fun isToday(date: Instant, now: Instant): Boolean =
        date.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate()

    /** Is the instant on yesterday's date? */
    fun isYesterday(date: Instant, now: Instant): Boolean =
        date.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate().minusDays(1)

    /** "1 Jul". */
    fun day(date: Instant): String {
        // The day-month order is fixed by the pattern; only the month name follows the locale.
        val out = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
            .format(date.atZone(zone))
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "a day" }
        return out
    }

    /** "1 Jul, 9:42". */
    fun moment(date: Instant): String {
        val out = "${day(date)}, ${time(date)}"
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "a moment" }
        return out
    }

    /** Locale-correct rendering of "9:42" in the active locale. */
    fun time(date: Instant): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .format(date.atZone(zone))
}
