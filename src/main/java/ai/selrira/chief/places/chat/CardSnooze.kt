package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The times a card can be put off to.
 * Decided from a given clock and zone.
 */
object CardSnooze {
    /**
     * The snooze times the picker shows, all after [now]: an hour out,
     * today at six when that is more than an hour ahead, tomorrow at eight,
     * and a week out at eight. Names do not repeat.
     */
    fun choices(now: Instant, zone: ZoneId): List<Pair<String, Instant>> {
        // The date is taken in the given zone, so "tomorrow" and "a week" are calendar days there
        // rather than multiples of 24 hours.
        val date: LocalDate = now.atZone(zone).toLocalDate()
        val options = buildList {
            add("For an hour" to now.plusSeconds(3600))
            val sixToday = date.atTime(18, 0).atZone(zone).toInstant()
            // Strictly more than an hour: at 17:00 exactly this is one hour, so "Until 18:00" is
            // left out and never lands on the same time as "For an hour".
            if (Duration.between(now, sixToday) > Duration.ofHours(1)) {
                add("Until 18:00" to sixToday)
            }
            add("Until tomorrow 08:00" to date.plusDays(1).atTime(8, 0).atZone(zone).toInstant())
            add("For a week" to date.plusDays(7).atTime(8, 0).atZone(zone).toInstant())
        }
        check(
            ContractKind.POSTCONDITION,
            options.all { it.second.isAfter(now) } && options.map { it.first }.toSet().size == options.size,
        ) { "times after now, each once" }
        return options.toList()
    }
}
