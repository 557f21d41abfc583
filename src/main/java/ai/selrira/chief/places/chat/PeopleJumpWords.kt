/*
 * Builds the visible and announced text for the previous and next person jump controls and for
 * folded runs of agent messages. fold reuses together for its names and joins the parts with " ·
 * ". Callers must keep the pre conditions: a non-blank name for tag, a non-empty name list, and a
 * count of at least 3 for hide and fold.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/** What a jump control shows and announces. */
internal object PeopleJumpWords {
    fun label(above: Boolean, name: String?, time: String?): String {
        val direction = if (above) "Previous person" else "Next person"
        // With no name only the direction shows; otherwise, for example, above with "A" and "9:05"
        // gives "Previous person: A, 9:05".
        val result = if (name == null) direction else direction + ": " + name + (time?.let { ", $it" } ?: "")
        check(ContractKind.POSTCONDITION, result.startsWith(direction)) { "the direction leads" }
        return result
    }

    fun tag(name: String, time: String?): String {
        pre(name.isNotBlank()) { "a name" }
        return time?.let { "$name · $it" } ?: name
    }

    fun hide(count: Int): String {
        pre(count >= 3) { "a folded run" }
        return "Hide $count agent messages"
    }

    /** Names joined in sentence order, long lists shortened. */
    fun together(names: List<String>): String {
        pre(names.isNotEmpty()) { "at least one name" }
        // At most three names are shown: [A, B, C, D, E] gives "A, B, C and 2 more", [A, B] gives
        // "A and B", and [A] gives "A".
        val kept = names.take(3)
        val hidden = names.size - kept.size
        val result = when {
            hidden > 0 -> "${kept.joinToString(", ")} and $hidden more"
            kept.size == 1 -> kept[0]
            else -> kept.dropLast(1).joinToString(", ") + " and " + kept.last()
        }
        check(ContractKind.POSTCONDITION, result.startsWith(names[0])) { "the first name leads" }
        return result
    }

    /** A folded run's summary: names, message count and day span. */
    fun fold(names: List<String>, count: Int, firstDay: String?, lastDay: String?): String {
        pre(count >= 3) { "a folded run" }
        // A span needs both days; equal days collapse to one, so "Mon" and "Tue" give "Mon–Tue"
        // while "Mon" and "Mon" give "Mon".
        val span = if (firstDay == null || lastDay == null) null else if (firstDay != lastDay) "$firstDay–$lastDay" else firstDay
        return listOfNotNull(together(names), "$count messages", span).joinToString(" · ")
    }
}
