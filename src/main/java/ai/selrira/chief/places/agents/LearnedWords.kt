package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The words shown on the page of what an agent has learned. */
object LearnedWords {

    /** The section's title. */
    fun title(name: String): String {
        pre(name.isNotEmpty()) { "the agent's name" }
        return "What $name has learned"
    }

    /** What is said when a fact is forgotten, its words cut to 60 characters. */
    fun forgot(words: String): String {
        val said = words.trim()
        // Trimmed before measuring; 75 characters show as the first 60 and an ellipsis.
        val shown = if (said.length > 60) said.take(60) + "…" else said
        val text = "Forgot “$shown”"
        check(ContractKind.POSTCONDITION, text.startsWith("Forgot")) { "words" }
        return text
    }

    /** How a fact was learned, followed by its date when it has one. */
    fun line(how: String, instant: Instant?): String {
        pre(how.isNotEmpty()) { "how it learned it" }
        val date = instant
            ?.atZone(ZoneId.systemDefault())
            ?.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
        // A null date leaves just the how, with no trailing separator.
        return listOfNotNull(how, date).joinToString(" · ")
    }
}
