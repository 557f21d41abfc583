package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AboutYou
import ai.selrira.chief.client.places.CardLine
import ai.selrira.chief.client.places.ChiefInstant
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** The words shown about your card, kept apart from the views. Who wrote a line
 *  travels as a bool, and the naming happens here rather than in each view. */
internal object AboutYouWords {

    /** Who wrote it, on what day, over how many lines. */
    fun heading(card: AboutYou.Card): String {
        // An unparseable or missing date drops " on …" entirely, giving e.g. "Written by Chief · 3
        // lines" rather than a dangling "on".
        val date = day(card.writtenAt)?.let { " on $it" }.orEmpty()
        val words = "Written by Chief$date · ${lines(card.lines.size)}"
        check(ContractKind.POSTCONDITION, words.startsWith("Written by Chief")) { "who wrote it" }
        return words
    }

    /** One line's date, in your words, attributed by whose line it is. */
    fun lineDate(line: CardLine): String {
        // The yours flag alone picks whose words these are. Chief's dates read "from 6 Jul", your
        // own read "6 Jul", and with no date the line is just "Your words" or "Chief's words".
        val words = if (line.yours) {
            "Your words${line.date?.let { ", ${ProjectDisplay.dayWords(it)}" }.orEmpty()}"
        } else {
            "Chief's words${line.date?.let { ", from ${ProjectDisplay.dayWords(it)}" }.orEmpty()}"
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "a date in words" }
        return words
    }

    /** Why the card could not be read, in your words. It does not say you have no
     *  card: it says the card could not be read. */
    fun unread(error: ChiefError): String {
        // Only UNKNOWN_TOOL gets the update words. Every other code, including ones added later,
        // gets the try-again words.
        val words = if (error.code == ChiefError.Code.UNKNOWN_TOOL) {
            "This Chief server can't show your card yet. It needs an update."
        } else {
            "It couldn't be read just now. Look again in a moment."
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words for any failure" }
        return words
    }

    /**
     * A card Chief has not written yet: the given message as a sentence, or a
     * default when there is none. Said as what is missing, never as an error.
     */
    fun waiting(message: String?): String =
        message
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { it.replaceFirstChar { first -> first.uppercase() }.trimEnd('.') + "." }
            ?.also { check(ContractKind.POSTCONDITION, it.endsWith(".")) { "a sentence" } }
            ?: "Chief hasn't written your card yet."

    /**
     * Only exactly one is singular, so zero reads "0 lines".
     */
    fun lines(count: Int): String =
        "$count line${if (count == 1) "" else "s"}"

    /** A date that cannot be parsed is kept out of the words rather than read out
     *  as something that is not a date. */
    fun day(date: String?): String? =
        date?.takeIf { ChiefInstant.parse(it) != null }?.let(ProjectDisplay::dayWords)

    /** The hint beneath the composer. */
    fun addHint(about: AboutYou, card: AboutYou.Card): String =
        when {
            // Order matters: when both limits hold, no add is possible at all, so the own-lines
            // limit must win over the full-card hint.
            about.ownLines >= about.maxLines ->
                // The card holds as many lines in your own words as it can, so the
                // hint names the limit instead of describing what an add does.
                "Your card holds ${about.maxLines} lines in your own words, " +
                    "the most it can: withdraw one before adding another."
            card.lines.size >= about.maxLines ->
                // The card is full, so an add takes the place of one of Chief's lines.
                "It goes on your card at once and stays word for word. " +
                    "Your card is full, so it takes the place of Chief's last " +
                    "line until Chief next writes your card."
            else ->
                "It goes on your card at once and stays word for word."
        }
}
