package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The words this place says about reach: labels, the empty states, and the word for what isn't shown.
 *
 * ### Carriage
 * Every word must arrive, or none of them are read.
 *
 * ### Preconditions
 * Every word said; the more word carries `{n}` where the count goes.
 */
public class ReachWords(
    /** Said when something changes data, not only reads it. */
    public val changesData: String,
    /** Said when something only reads it. */
    public val readsOnly: String,
    /** Said before who it comes from. */
    public val from: String,
    /** Said when it can't be reached from here. */
    public val notHere: String,
    /** Said when it can be reached from here. */
    public val runsHere: String,
    /** Said beside taking it off. */
    public val remove: String,
    /** Said when the user has no connections of their own. */
    public val ownNone: String,
    /** Said when there are no spaces. */
    public val spacesNone: String,
    /** Said beside a connection that is off. */
    public val turnedOff: String,
    /** The word for what isn't shown, with `{n}` where the number is. */
    private val more: String,
) {
    /**
     * Only non-emptiness is checked here; the {n} marker in more is checked by of.
     */
    init {
        pre(
            listOf(
                changesData,
                readsOnly,
                from,
                notHere,
                runsHere,
                remove,
                ownNone,
                spacesNone,
                turnedOff,
                more,
            ).all { it.isNotEmpty() },
        ) { "every word said" }
    }

    /** The more word with [count] in place of `{n}`. */
    public fun more(count: Int): String {
        // Zero is refused, because with nothing left unshown the more word is not said at all.
        pre(count > 0) { "something more to show" }
        // Every {n} is replaced, so "{n} more" with count 3 reads "3 more".
        return more.replace("{n}", count.toString())
    }

    public companion object {
        /** Read this place's own words. [more] must carry its marker. */
        public fun of(element: JsonElement?): ReachWords? {
            // Any missing word returns null at once, so the place gets either every word or none.
            val changesData = reachText(get(element, "changesData")) ?: return null
            val readsOnly = reachText(get(element, "readsOnly")) ?: return null
            val from = reachText(get(element, "from")) ?: return null
            val notHere = reachText(get(element, "notHere")) ?: return null
            val runsHere = reachText(get(element, "runsHere")) ?: return null
            val remove = reachText(get(element, "remove")) ?: return null
            val ownNone = reachText(get(element, "ownNone")) ?: return null
            val spacesNone = reachText(get(element, "spacesNone")) ?: return null
            val turnedOff = reachText(get(element, "turnedOff")) ?: return null
            // The marker is checked on read, so more(count) always has a place for the number.
            // Text without {n} drops the whole set, not just this word.
            val more = reachText(get(element, "more"))?.takeIf { it.contains("{n}") } ?: return null

            return ReachWords(
                changesData = changesData,
                readsOnly = readsOnly,
                from = from,
                notHere = notHere,
                runsHere = runsHere,
                remove = remove,
                ownNone = ownNone,
                spacesNone = spacesNone,
                turnedOff = turnedOff,
                more = more,
            )
        }
    }
}
