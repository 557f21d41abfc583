package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.ManagedAdvanced
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/** Advanced's words: the engine, what the agent keeps, and how many runs. */
object AdvancedWords {
    /**
     * The engine's name, with its model in brackets when one is set, or "Follow computer default"
     * when the agent names no known harness.
     */
    fun engine(detail: AgentDetail?): String {
        // A null detail reads as an empty harness, so it falls to the computer default. The third
        // part of leadParts is not used here.
        val (explicit, model) = detail?.leadParts ?: Triple("", "", "")
        if (explicit !in ManagedAdvanced.HARNESSES) return "Follow computer default"
        // The SetupWords table is tried first, and AgentsWords only names harnesses that table
        // lacks.
        var name = SetupWords.HARNESS_NAMES[explicit]
            ?: AgentsWords.harnessName(explicit)
        if (model.isNotEmpty()) name = "$name ($model)"
        check(ContractKind.POSTCONDITION, name.isNotEmpty()) { "an engine, named" }
        return name
    }

        /** What the agent keeps: its named parts and learned lessons, or a general line when there is nothing to list. */
        fun raw(names: List<String>, captures: Int?): String {
            // Null captures leaves lessons out. 0 still lists "0 learned lessons", and names
            // ["Notes"] with 2 captures gives "Notes · 2 learned lessons".
            val learned = captures?.let { if (it == 1) "1 learned lesson" else "$it learned lessons" }
            val kept = (names + listOfNotNull(learned)).joinToString(" · ")
            // The general line shows only when there are no names and captures is null.
            val words = if (kept.isEmpty()) "Its instructions and what it keeps" else kept
            check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
            return words
        }

        /** The daily-cap sentence. */
        fun runs(limit: Int): String {
            // Zero is allowed and reads "Up to 0 runs/day".
            pre(limit >= 0) { "a limit that is not negative" }
            return "Up to $limit runs/day"
        }
}
