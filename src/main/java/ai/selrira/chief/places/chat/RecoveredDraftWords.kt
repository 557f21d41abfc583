/*
 * Turns draft recovery times, lengths and recipients into display text. word does the time
 * formatting, and short, long and discarded all call it with the current clock and system zone. A
 * durable draft shows "Saved in Chief" with no time. destination lists the recipients' shown names
 * and only counts those without one.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Words for a recovered draft. Instants render in the given zone and day.
 */
object RecoveredDraftWords {
    fun length(code: Int): String {
        pre(code >= 0) { "a length is never negative" }
        return if (code == 1) "1 character" else "$code characters"
    }

    fun word(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        // toMinutes truncates, and the clamp makes a future instant read "now"; 59 min 59 s gives
        // "59 min ago", and 150 minutes gives "2 hr ago".
        val age = Duration.between(at, now).toMinutes().coerceAtLeast(0)
        val date = at.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        val result = when {
            age < 1 -> "now"
            age < 60 -> "$age min ago"
            age < 24 * 60 -> "${age / 60} hr ago"
            // This is reached only at 24 hours or more, so a draft from late yesterday that is
            // under a day old still reads in hours.
            date == today.minusDays(1) -> "Yesterday"
            date.year == today.year -> date.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
            else -> date.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))
        }
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "a time always has a word" }
        return result
    }

    /** When the text was recovered, in short form. */
    fun short(at: Instant?, durable: Boolean): String = when {
        durable -> "Saved in Chief"
        at != null -> word(at)
        else -> "Time unavailable"
    }

    /** When the text was recovered, as a sentence. */
    fun long(at: Instant?, durable: Boolean): String = when {
        durable -> "Saved in Chief"
        // "Yesterday" is lowercased mid-sentence ("Saved yesterday"); other words are kept as they
        // are, e.g. "Saved 5 min ago".
        at != null -> "Saved ${word(at).let { if (it == "Yesterday") "yesterday" else it }}"
        else -> "Time unavailable"
    }

    fun discarded(at: Instant?): String = when {
        at != null -> "Discarded " + word(at).let { if (it == "Yesterday") "yesterday" else it }
        else -> "Discarded"
    }

    /** The conversation plus the people the text would have reached; "chief" is left out. */
    fun destination(title: String, recipients: List<String>, label: (String) -> String?): String {
        pre(title.isNotEmpty()) { "a conversation has a title" }
        val people = recipients.filterNot { it.equals("chief", ignoreCase = true) }
        if (people.isEmpty()) return title
        // A label of null or empty counts as unresolved: recipients chief, x, y, z with only x
        // named give "Title · X, 2 saved recipients".
        val names = people.mapNotNull(label).filter { it.isNotEmpty() }
        // Recipients without a shown name are only counted.
        val unresolved = people.size - names.size
        val tail = when {
            unresolved == 0 -> emptyList()
            unresolved == 1 -> listOf("1 saved recipient")
            else -> listOf("$unresolved saved recipients")
        }
        return "$title · " + (names + tail).joinToString(", ")
    }
}
