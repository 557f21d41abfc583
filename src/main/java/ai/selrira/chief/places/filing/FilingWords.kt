package ai.selrira.chief.places.filing

import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.BurstWaiting
import ai.selrira.chief.client.places.FilingBasis
import ai.selrira.chief.client.places.FilingScore
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The words the Places page uses for filed bursts, each line checked against its contract.
 */
object FilingWords {
    /** Whether Chief itself filed this burst. */
    fun chiefFiled(burst: BurstRow): Boolean {
        val filed = burst.filed ?: return false
        // An unfiled burst never counts as Chief's. A filed one counts if any project rests on the
        // model's say; a "none" filing counts unless a person made it.
        return if (!filed.none) filed.projects.any { it.basis == FilingBasis.MODEL } else !filed.byPerson
    }

    fun messages(n: Int): String {
        pre(n >= 0) { "a count" }
        // Only exactly one is singular, so zero reads "0 messages".
        return if (n == 1) "1 message" else "$n messages"
    }

    /**
     * The burst's date and time span, then its size: "5 Mar, 05:00\u201305:47 \u00b7 12 messages".
     */
    fun stretch(
        burst: BurstRow,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // The times follow the locale and may be 12-hour, while the date keeps day before month
        // with only the month name localized.
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
        val first = burst.firstAt.atZone(zone)
        val date = DateTimeFormatter.ofPattern("d MMM", locale).format(first)
        // Only the first message's date is shown, so a burst running past midnight still shows a
        // single date.
        val span = "$date, ${time.format(first)}" +
            "\u2013" + time.format(burst.lastAt.atZone(zone))
        val stated = "$span \u00b7 ${messages(burst.messages)}"
        check(ContractKind.POSTCONDITION, stated.endsWith(messages(burst.messages))) { "its count last" }
        return stated
    }

    /**
     * The names of the named projects that are tracked, in the tracked order, then a fixed line for each
     * named project that is no longer tracked.
     */
    fun named(
        named: List<String>,
        tracked: List<Pair<String, String>>,
    ): String {
        // Tracked names come first in tracked order, then one fixed line per untracked id. For
        // example, named [b, x] with tracked [(a, A), (b, B)] gives "B, a project you no longer
        // track".
        val names =
            tracked.filter { (id) -> id in named }.map { (_, name) -> name } +
                named.filter { id -> tracked.none { it.first == id } }
                    .map { "a project you no longer track" }
        val line = if (names.isEmpty()) "None named" else names.joinToString(", ")
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "words" }
        return line
    }

    /**
     * Two or more read as one sentence, not as a run-on: "A, B and C".
     */
    fun together(names: List<String>): String {
        pre(names.isNotEmpty() && names.all { it.isNotEmpty() }) { "names to join" }
        val joined =
            if (names.size == 1) {
                names[0]
            } else {
                // There is no comma before "and": [A, B, C] gives "A, B and C".
                names.dropLast(1).joinToString(", ") + " and " + names.last()
            }
        check(ContractKind.POSTCONDITION, names.all { joined.contains(it) }) { "every name" }
        return joined
    }

    /**
     * One line for a burst: the projects it is filed under and on whose say, "Not project work" with its
     * basis, or why it is not filed yet.
     */
    fun label(
        burst: BurstRow,
        name: (String) -> String?,
    ): String {
        val filed = burst.filed
        val line =
            if (filed == null) {
                when {
                    // Only a budget wait has its own words; any other waiting reason reads "Not
                    // filed yet".
                    burst.waiting == BurstWaiting.BUDGET -> "Waiting for today's budget"
                    else -> "Not filed yet"
                }
            } else if (filed.none) {
                val basis = if (filed.byPerson) " \u00b7 yours" else " \u00b7 derived"
                "Not project work" + basis
            } else {
                val side =
                    when {
                        // A person's say outranks a Space's named project, so a mix of PERSON and
                        // MODEL still reads "yours".
                        filed.projects.any { it.basis == FilingBasis.PERSON } -> " \u00b7 yours"
                        filed.projects.any { it.basis == FilingBasis.NAMED } -> " \u00b7 this Space's project"
                        else -> ""
                    }
                val subjects =
                    filed.projects.map { p ->
                        name(p.id) ?: "a project you no longer track"
                    }
                // A non-"none" filing with no projects fails the precondition in together.
                filedUnder(subjects) + side
            }
        check(ContractKind.POSTCONDITION, line.isNotEmpty() && '\n' !in line) { "one line" }
        return line
    }

    /** The names joined as one line: "Filed under A and B". */
    fun filedUnder(names: List<String>): String {
        val line = "Filed under ${together(names)}"
        // "Filed under " is twelve characters, so this proves some name follows.
        check(ContractKind.POSTCONDITION, line.length > 12) { "words" }
        return line
    }

    /**
     * The label as it is read aloud, followed by the Move action.
     */
    fun spoken(label: String): String {
        pre(label.isNotEmpty()) { "a label's words" }
        return "$label, Move\u2026"
    }

    /** The answer sheet: "claude: 5 wrong filings and 4 misses in 30 of your corrections". */
    fun score(score: FilingScore): String {
        val wrong = if (score.wrongFilings == 1) "1 wrong filing" else "${score.wrongFilings} wrong filings"
        val missed = if (score.misses == 1) "1 miss" else "${score.misses} misses"
        val line = "${score.model}: $wrong and $missed in ${score.compared} of your corrections"
        check(ContractKind.POSTCONDITION, line.startsWith(score.model)) { "the model first" }
        return line
    }

    /** The bridge's words: "33% under a project (derived)". The percent is whole. */
    fun bridge(
        share: Double,
        name: String,
        keeps: Boolean,
    ): String {
        pre(name.isNotEmpty()) { "a project's name" }
        val qualifier = if (keeps) "(yours)" else "(derived)"
        // Each side is rounded on its own, so 0.125 and 0.875 give 13% and 88%, which add to 101.
        return "${percent(share)}% under $name $qualifier"
    }

    /** The other side of the bridge, same words shape: "67% under no project". */
    fun noProject(share: Double): String {
        val line = "${percent(share)}% under no project"
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "words" }
        return line
    }

    /** A fraction, clamped to 0..1, read as a whole percent. */
    private fun percent(value: Double): Int {
        // Out-of-range shares clamp, so 1.2 reads 100. A NaN share passes the clamp, and
        // roundToInt throws on it.
        val fraction = value.coerceIn(0.0, 1.0)
        val scored = (fraction * 100).roundToInt()
        check(ContractKind.POSTCONDITION, scored in 0..100) { "a percent" }
        return scored
    }
}
