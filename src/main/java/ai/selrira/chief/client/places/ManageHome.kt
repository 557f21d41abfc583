package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The Manage Chief first screen's answer to "what needs me?".
 *
 * Chief may say, for a place, either a fact or a gap — never both.
 */
public class ManageHome(
    /** When Chief read this, for "as of". */
    public val readAt: Instant?,
    /** How many items are waiting; null when unknown. */
    public val waiting: Int?,
    /** What each place can say, one line per place at most. */
    public val lines: Map<ManageHomePlace, ManageHomeLine>,
    public val newPerson: Boolean? = null,
) {
    init {
        pre(waiting == null || waiting >= 0) { "W is a count, or unknown" }
    }

    public companion object {
        public fun of(element: JsonElement?): ManageHome? {
            // Any other schema, including none, yields null, which the API turns into an
            // unreadable error.
            if (element.get("schema").string != "chief-manage-home/v1") return null
            // A LinkedHashMap keeps places in the order Chief listed them.
            val lines = LinkedHashMap<ManageHomePlace, ManageHomeLine>()
            // Only the first 20 rows are read; later rows are ignored even if they name new
            // places.
            for (row in (element.get("places").array ?: emptyList()).take(20)) {
                val place = ManageHomePlace.of(row.get("id").string) ?: continue
                // For a repeated place the first usable row wins; unknown ids were skipped above.
                if (place in lines) continue
                // A gap is read only when there is no fact; a place with neither is skipped.
                val fact = line(row.get("fact"))
                val gap = if (fact == null) line(row.get("gap")) else null
                if (fact == null && gap == null) continue
                lines[place] = ManageHomeLine(fact = fact, gap = gap)
            }
            // A missing or negative count is "unknown".
            val waiting = element.get("waiting").get("count").int?.takeIf { it >= 0 }
            // The init check cannot fail here because a negative count was already turned into
            // null.
            val home = ManageHome(
                readAt = element.get("readAt").string?.let(ChiefTime::date),
                waiting = waiting,
                lines = lines,
                newPerson = element.get("newPerson").bool,
            )
            // Map keys are distinct places, so the count cannot exceed the number of places.
            post(home.lines.size <= ManageHomePlace.entries.size) { "each place at most once" }
            return home
        }

        /**
         * Returns the trimmed text, or null when it is empty or longer than 300 characters.
         */
        public fun line(element: JsonElement?): String? =
            element.string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 300 }
    }
}
