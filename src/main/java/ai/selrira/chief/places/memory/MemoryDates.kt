package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Dates in words. The year is said only when it is not the current one.
 */
internal object MemoryDates {
    /** "6 Jul" this year, "6 Jul 2024" otherwise, in your words. */
    fun day(date: Instant, now: Instant = Instant.now()): String {
        val zone = ZoneId.systemDefault()
        val when_ = date.atZone(zone)
        // Both instants are placed in the system zone before years are compared. So a date near
        // New Year can count as this year or last depending on the zone.
        val sameYear = when_.year == now.atZone(zone).year
        val pattern = if (sameYear) "d MMM" else "d MMM yyyy"
        // Month names follow the default locale, so "Jul" may come out in another language.
        val formatter = DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        val words = when_.format(formatter)
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "a day in words" }
        return words
    }

    /** "May 2026": the month and year of [date]. */
    fun month(date: Instant): String {
        val zone = ZoneId.systemDefault()
        val formatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.getDefault())
        // Unlike day, the year is always shown.
        return date.atZone(zone).format(formatter)
    }
}
