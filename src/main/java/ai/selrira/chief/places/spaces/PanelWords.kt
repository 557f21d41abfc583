package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Duration
import java.time.Instant

/** Words the panel says in exactly one way, kept apart so they have a test of their own. */
object PanelWords {
    /** The add sheet's title, naming the space. */
    fun addTitle(space: String): String {
        pre(!space.isBlank()) { "a space's name" }
        return "Add to $space"
    }

    /** Two counts in one figure, "3 · 12". */
    fun menuCount(roles: Int, people: Int): String {
        pre(roles >= 0 && people >= 0) { "counts" }
        return "$roles · $people"
    }

    /** How long ago, in the fewest words: now, minutes, hours, days or weeks. */
    fun shortAgo(at: Instant, now: Instant): String {
        // Times in the future clamp to 0 and read "now". Rounding is to the nearest minute, so 30
        // seconds reads "1 min".
        val minutes = maxOf(0L, Math.round(Duration.between(at, now).toMillis() / 60_000.0))
        val words = when {
            minutes < 1 -> "now"
            minutes < 60 -> "$minutes min"
            // Hours run up to 48: 90 minutes reads "2 h" and 30 hours reads "30 h".
            minutes < 48 * 60 -> "${Math.round(minutes / 60.0)} h"
            // Days run up to three weeks, then weeks: 20 days reads "20 d" and 25 days reads "4
            // wk".
            minutes < 21 * 24 * 60 -> "${Math.round(minutes / 1_440.0)} d"
            else -> "${Math.round(minutes / 10_080.0)} wk"
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }
}
