package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.PillTone

/**
 * What the views table shows, in words.
 *
 * Unknown answers pass through rather than collapse: an unknown value is
 * shown capitalised instead of being dropped.
 */
object MemoryViewWords {

    /**
     * The words for what a view is of.
     */
    fun purpose(purpose: String?): String {
        // Null, empty and whitespace-only purposes all read as the generic view.
        if (purpose.isNullOrBlank()) return "A view"
        // Matching ignores case; an unknown purpose keeps its own case past the first letter, so
        // "team_notes" reads "Team notes".
        val words = when (purpose.lowercase()) {
            "person" -> "A person"
            "thread" -> "A thread"
            "project" -> "A project"
            "card" -> "A person or project's card"
            else -> purpose.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "a purpose in words" }
        return words
    }

    /**
     * Where the evidence behind a view stands, in words, with its tone.
     *
     * Absent or empty yields no claim rather than a guess.
     */
    fun freshness(state: String?): Pair<String, PillTone>? {
        // Only null or empty count as absent; a whitespace-only state passes through as shown.
        val key = state?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val result = when (key) {
            "fresh" -> "Evidence holds" to PillTone.OK
            "stale" -> "Review needed" to PillTone.WARN
            else -> key.replaceFirstChar { it.uppercase() } to PillTone.PLAIN
        }
        pre(result.first.isNotEmpty()) { "a state in words" }
        return result
    }
}
