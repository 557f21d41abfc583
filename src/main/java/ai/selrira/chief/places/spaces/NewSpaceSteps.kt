package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityEntry
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.MessageSomeone

/**
 * The new-space sheet: its three steps, a preset's own line on the menu, and the typed
 * field turned into addresses before anything is created.
 */
object NewSpaceSteps {

    /** step copy, keyed by the step the sheet is on (1..3) */
    fun header(step: Int): String {
        // Steps are numbered from 1; a 0 or 4 from the sheet fails here instead of showing "0 of
        // 3".
        pre(step in 1..3) { "one of three steps" }
        return "New space · $step of 3"
    }

    /**
     * The third step's button is the one that creates the space, so there is no "Next" after it.
     */
    fun next(step: Int): String {
        pre(step in 1..3) { "one of three steps" }
        return when (step) {
            1 -> "Next: how it works"
            2 -> "Next: who's in it"
            else -> "Create space"
        }
    }

    /**
     * A preset's line on its own menu card: its name, a colon, and its joins and acts lines,
     * lowercased between the bullets. With neither line, the name alone.
     */
    fun presetLine(entry: SecurityEntry): String {
        val words = listOfNotNull(entry.facts.joins, entry.facts.acts)
            .filter { it.isNotEmpty() }
            .joinToString(" · ") { it.lowercase() }
        // Empty lines were dropped above, so a preset with only blank lines shows its bare name,
        // with no trailing colon.
        val line = if (words.isEmpty()) entry.name else "${entry.name}: $words"
        check(ContractKind.POSTCONDITION, line.startsWith(entry.name)) { "the preset, named" }
        return line
    }

    /**
     * The people step's field, turned into addresses: split on whitespace, commas and
     * semicolons, trim, and drop empty parts. Addresses are lowercased, de-duped in order
     * and kept to at most 50; everything else is kept aside as bad.
     */
    class Typed(val emails: List<String>, val bad: List<String>)

    fun emailsOf(typed: String): Typed {
        val parts = typed.split(Regex("[\\s,;]+")).map(String::trim).filter(String::isNotEmpty)
        val emails = parts.filter(MessageSomeone::isEmail).map { it.lowercase() }.distinct().take(50)
        /**
         * Bad tokens keep their typed case, order and repeats.
         */
        val bad = parts.filter { !MessageSomeone.isEmail(it) }
        post(emails.all(MessageSomeone::isEmail)) { "addresses only" }
        return Typed(emails, bad)
    }

    /**
     * What the create button says when some of the typed tokens aren't addresses: it names
     * up to three of them and says that nothing is made until they are fixed or removed.
     */
    fun badEmails(bad: List<String>): String {
        pre(bad.isNotEmpty()) { "something that isn't an address" }
        // The verb agrees with the whole list, not the three named: four bad tokens name three and
        // still say "aren't".
        val one = bad.size == 1
        val names = bad.take(3).joinToString(", ")
        return "$names ${if (one) "isn't an email address" else "aren't email addresses"}. " +
            "Fix or remove ${if (one) "it" else "them"}, and nothing is made until then."
    }
}
