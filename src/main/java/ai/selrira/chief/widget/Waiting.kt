package ai.selrira.chief.widget

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * What is waiting, as the widget shows it.
 */
sealed class Waiting {

    /**
     * Nothing is known yet, or the read could not be made.
     * Rendered as "Open Chief": the widget is never an error with a shape.
     */
    data object Unknown : Waiting()

    /**
     * What the reads can claim: the waiting cards, the open questions, and a few titles.
     */
    data class Known(
        /** Threads that want an answer: open cards waiting on the human. */
        val cards: Int,
        /** Questions still unanswered. */
        val questions: Int,
        /** A few of the open cards' titles, each one short line. */
        val titles: List<String>,
    ) : Waiting() {
        init {
            pre(cards >= 0 && questions >= 0) { "counts are not negative" }
            // The limits match what line() and titles() produce: three titles at most, each at
            // most 80 characters with no line break.
            pre(titles.size <= 3
                    && titles.all { it.isNotBlank() && it.length <= 80 && '\n' !in it }) { "at most a few titles, each one short line" }
        }
    }

    companion object {

        /** A few titles, never a pile. The widget is small; the details belong to the app. */
        fun titles(cards: List<Card>): List<String> {
            // Blank titles are dropped before take(3), so one cannot use up a slot. Only cards
            // still waiting, from a source other than "edge" and of none of the three listed
            // kinds, give titles.
            val titles = cards
                .filter { it.waiting && it.source != "edge" &&
                        it.kind !in setOf("approval", "use", "turn") }
                .mapNotNull { line(it.title) }
                .take(3)
            check(ContractKind.POSTCONDITION, titles.size <= 3) { "a few titles" }
            return titles
        }

        /**
         * A title shown on one line: whitespace runs collapsed, long ones cut with an ellipsis.
         * Blank titles give nothing to show.
         */
        fun line(title: String): String? {
            // Collapsing every whitespace run, line breaks included, is what keeps the title on
            // one line.
            val collapsed = title.replace(Regex("\\s+"), " ").trim()
            if (collapsed.isEmpty()) return null
            // E.g. a 100-character title keeps its first 79, loses any trailing spaces, and gains
            // the ellipsis: 80 at most.
            val shown = if (collapsed.length > 80)
                collapsed.take(80 - 1).trimEnd() + "…" else collapsed
            check(ContractKind.POSTCONDITION, shown.isNotBlank() && shown.length <= 80
                    && '\n' !in shown) { "one short line" }
            return shown
        }

        /**
         * The counts as one line, e.g. "3 cards · 1 question", or "Nothing waits on you."
         * Counts of zero are left out.
         */
        fun counts(known: Known): String {
            val parts = listOfNotNull(
                if (known.cards <= 0) null else if (known.cards == 1) "1 card" else "${known.cards} cards",
                if (known.questions <= 0) null else if (known.questions == 1) "1 question" else "${known.questions} questions",
            )
            val line = if (parts.isEmpty()) "Nothing waits on you." else parts.joinToString(" · ")
            check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "the counts say something" }
            return line
        }
    }
}
