package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceRecent
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant

/** One line of a space's recent things, with how many times in a row it came up. */
class RecentLine(val words: String, val at: Instant, val count: Int) {

    init {
        pre(words.isNotEmpty() && count >= 1) { "a line with words, at least once" }
    }

    companion object {

        /** The recent-things list as lines: identical consecutive lines fold into one line with a count, keeping the time of the first of them. */
        fun of(rows: List<SpaceRecent>): List<RecentLine> {
            val lines = mutableListOf<RecentLine>()
            for (row in rows) {
                // The "for" part is compared too, so rows differing only in it stay separate
                // lines.
                val words = row.words + (row.by?.let { " · for $it" } ?: "")
                val last = lines.lastOrNull()
                if (last != null && last.words == words) {
                    // Replacing the last line keeps the first row's time; only adjacent repeats
                    // fold together.
                    lines[lines.lastIndex] = RecentLine(words, last.at, last.count + 1)
                } else {
                    lines.add(RecentLine(words, row.at, 1))
                }
            }
            // Each row adds a line or one count, so counts sum to the rows.
            post(lines.size <= rows.size && lines.sumOf { it.count } == rows.size) { "every thing counted once" }
            return lines
        }
    }
}
