/*
 * Builds one- or two-letter initials from a person's or an agent's name: the first grapheme of the
 * first word and of the last word, each uppercased by firstUpper. Working on graphemes keeps a
 * letter with combining marks whole. Both builders give "?" when no letter is found, then check
 * that the result is one or two uppercase graphemes.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.text.BreakIterator
import java.util.Locale

object Monogram {
    private val SEPARATORS = Regex("[\\p{javaWhitespace}\\p{Z}@._-]+")
    private val AGENT_SEPARATORS = Regex("[\\p{javaWhitespace}\\p{Z}@._\u00b7-]+")

    /** Splits text into user-perceived characters. */
    fun graphemes(text: String): List<String> {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        val parts = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        // Each pair of consecutive boundaries encloses one grapheme; for empty text next() returns
        // DONE at once and the list stays empty.
        while (end != BreakIterator.DONE) {
            parts.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        check(ContractKind.POSTCONDITION, parts.joinToString("") == text) { "the graphemes make the text" }
        return parts
    }

    fun of(person: String?, fallback: String?): String {
        val words = SEPARATORS.split(person ?: "").filter { it.isNotEmpty() }
        val letters = if (words.isNotEmpty()) {
            // For example, "ada.lovelace@x" splits into ada, lovelace and x, giving "AX"; a lone
            // word gives one letter.
            listOfNotNull(firstUpper(words.first()), if (words.size > 1) firstUpper(words.last()) else null)
        } else {
            // The fallback is not split: only its first grapheme counts, and only if the fallback
            // is not blank.
            listOfNotNull(fallback?.trim()?.takeIf { it.isNotEmpty() }?.let { firstUpper(it) })
        }
        val monogram = letters.joinToString("").ifEmpty { "?" }
        check(
            ContractKind.POSTCONDITION,
            graphemes(monogram).let { it.size in 1..2 && it.all { grapheme -> firstUpper(grapheme) == grapheme } },
        ) { "one or two uppercase graphemes" }
        return monogram
    }

    fun ofAgent(name: String): String {
        val words = AGENT_SEPARATORS.split(name).filter { it.isNotEmpty() }
        val first = words.firstOrNull()
        val monogram = listOfNotNull(
            first?.let { firstUpper(it) },
            if (words.size > 1) firstUpper(words.last()) else null,
        ).joinToString("").ifEmpty { "?" }
        check(
            ContractKind.POSTCONDITION,
            monogram == "?" ||
                graphemes(monogram).let { it.size in 1..2 && it.all { grapheme -> firstUpper(grapheme) == grapheme } },
        ) { "one or two uppercase graphemes" }
        return monogram
    }

    /** Uppercases the first grapheme of the text, keeping a single grapheme. */
    fun firstUpper(text: String): String? {
        val first = graphemes(text).firstOrNull() ?: return null
        // Uppercasing may grow one grapheme into several, as "ß" becomes "SS"; keeping the first
        // leaves "S".
        return graphemes(first.uppercase(Locale.ROOT)).firstOrNull() ?: first
    }
}
