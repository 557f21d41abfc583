package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryWaiting
import ai.selrira.chief.client.places.DirectoryWaitingTotal
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/** The waiting rows a quiet line is of, already cleared. */
class ChatWaitingShown(
    val rows: List<Row>,
    /** What is waiting — held Allows stay in it. */
    val count: Int,
    /** Core answered for only some of what is waiting. */
    val truncated: Boolean,
    /** Whether Core was in a position to say at all. */
    val known: Boolean,
    /** A finder held, so the shown set is a search, not the whole tray. */
    private val narrowed: Boolean,
    /** The rows are what Core last said, and it cannot be asked. */
    val stale: Boolean = false,
) {
    init {
        // Only a search may go past three rows, matching the take(3) in of.
        pre(narrowed || rows.size <= 3) { "at most three rows unless narrowed" }
        pre(count >= 0) { "a count" }
        pre(count >= rows.count { it is Row.Held }) { "held Allows stay in the count" }
        // While Core cannot say, only an empty set of rows is valid.
        pre(known || rows.isEmpty()) { "nothing drawn while Core cannot say" }
    }

    companion object {
        /** Nothing to draw, and none waiting. */
        val NONE: ChatWaitingShown = ChatWaitingShown(emptyList(), 0, truncated = false, known = true, narrowed = false)

        /** No word of it: nothing is known and nothing is shown. */
        val COLD: ChatWaitingShown = ChatWaitingShown(emptyList(), 0, truncated = false, known = false, narrowed = false)

        /**
         * Shape what the directory reported into what could be drawn.
         *
         * `held` is what a confirmed Allow shows, until Core drops the row itself — the
         * permission is done, but the card waits. `acted` clears a row you replied to.
         * `total` can say more than the rows held, so the count answers on its own.
         */
        fun of(
            places: List<DirectoryWaiting>,
            total: DirectoryWaitingTotal?,
            acted: (DirectoryWaiting) -> Boolean,
            held: (DirectoryWaiting) -> Long?,
            query: String?,
            stale: Boolean,
        ): ChatWaitingShown {
            pre(query == null || query.isNotEmpty()) { "words, or none" }
            // A given total may cover places the rows leave out, so it is used over the sum of the
            // rows.
            val count = total?.count ?: places.sumOf { it.count }
            val narrowed = query != null
            val matched = query?.let { q ->
                places.filter { (it.ask ?: "").lowercase().contains(q) || it.where.lowercase().contains(q) }
            } ?: places

            // Every answered place leaves the count; only matched places are drawn.
            var cleared = 0
            val drawn = ArrayList<Row>()
            for (place in places) {
                val until = held(place)
                // A held place is not treated as answered, so it stays in the count until Core
                // drops it.
                val answered = until == null && acted(place)
                // This counts every place, matched or not, because the count is of the whole tray
                // and not just the search.
                if (answered) cleared++
                if (place !in matched) continue
                when {
                    until != null -> drawn += Row.Held(place, until)
                    // One item at the place was answered, so one fewer waits there; a count of 3
                    // draws as 2 left.
                    answered && place.count > 1 -> drawn += Row.Reduced(place, place.count - 1)
                    // Cleared and only one waited: nothing left to draw.
                    answered -> Unit
                    else -> drawn += Row.Ready(place)
                }
            }
            // An open tray shows at most three rows; a search shows all it found.
            val shown = if (narrowed) drawn.toList() else drawn.take(3)
            // The count never drops below the held rows drawn, which init requires. For example,
            // count 2 with three cleared and one held gives 1, not 0.
            val shownCount = maxOf(0, maxOf(count - cleared, shown.count { it is Row.Held }))
            val truncated = total?.truncated ?: false
            val result = ChatWaitingShown(shown, shownCount, truncated, known = true, narrowed = narrowed, stale = stale)
            // Rows are added in the loop's order over places, and the search filter keeps that
            // order.
            post(result.rows.map { places.indexOf(it.place) }.zipWithNext().all { it.first < it.second }) {
                "in the places' order"
            }
            return result
        }
    }

    /** A place after the read: waiting, held for a beat, or reduced by what was just sent. */
    sealed class Row(val place: DirectoryWaiting) {
        class Held(place: DirectoryWaiting, val untilMs: Long) : Row(place)
        class Ready(place: DirectoryWaiting) : Row(place)
        class Reduced(place: DirectoryWaiting, val count: Int) : Row(place) {
            init {
                // This holds in of, since a place is only reduced when more than one waited.
                pre(this.count >= 1) { "a reduced place still has something waiting" }
            }
        }
    }

    /** Not everything Core says is waiting is here. */
    val all get() = count > rows.size

    /**
     * Whether anything is worth drawing — waiting, narrowed, or simply not known.
     *
     * A known, healthy, empty tray is not.
     */
    val shows get() = !known || stale || rows.isNotEmpty() || (!narrowed && count > 0)
}
