package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * One Chief section's news — the words on its right edge at rest, summed from its rows, and how
 * many packets are waiting across them.
 */
class SectionNews(word: String?, waiting: Int) {
    /** The word itself — a count, or "new"; null when nothing has moved. */
    val word: String? = word

    /** How many packets are waiting, summed over all of the section's rows. */
    val waiting: Int = waiting

    init {
        pre(waiting >= 0 && (word == null || word == "new" || word.endsWith(" new"))) {
            "news in words, and a count"
        }
    }

    /** Whether there is anything to say at all: a word, or something waiting. */
    val says: Boolean get() = word != null || waiting > 0

    companion object {
        /** Nothing has moved and nothing waits. */
        val None = SectionNews(null, 0)

        /**
         * Sum a section's rows into its word. Muted rows are left out of the word; waiting counts
         * every row. An unmuted marked row with no countable unread reads as plain "new".
         */
        fun of(rows: List<FoldNews>): SectionNews {
            val audible = rows.filterNot { it.muted }
            val unread = audible.sumOf { it.unread + it.news }
            val word = when {
                unread > 0 -> "$unread new"
                audible.any { it.marked } -> "new"
                else -> null
            }
            val waiting = rows.sumOf { it.waiting }
            return SectionNews(word, waiting).also {
                post(it.word == null || audible.isNotEmpty()) { "news only from unmuted rows" }
            }
        }
    }
}
