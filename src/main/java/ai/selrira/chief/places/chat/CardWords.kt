package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import android.icu.text.DateFormat
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * Words for a card: the dates and times it carries, rendered with the
 * device's default locale.
 */
object CardWords {
    /** "Due <day>" for a due date: weekday and time from a day back to six
     *  days ahead, month-day and time otherwise. */
    fun due(at: Instant, now: Instant = Instant.now()): String {
        val skeleton: String
        val horizon = now.plus(Duration.ofDays(6))
        val recent = now.minus(Duration.ofDays(1))
        skeleton = when {
            // Both ends are inclusive: with now Monday 09:00, anything from Sunday 09:00 to next
            // Sunday 09:00 gets the weekday form.
            !at.isAfter(horizon) && !at.isBefore(recent) -> "EEEjmm"
            else -> "MMMdjmm"
        }
        val format = DateFormat.getInstanceForSkeleton(skeleton, Locale.getDefault())
        val out = "Due " + format.format(Date.from(at))
        // "Due " alone is four characters, so this holds only when the formatter produced some
        // text.
        check(ContractKind.POSTCONDITION, out.length > 4) { "a deadline in words" }
        return out
    }
}
