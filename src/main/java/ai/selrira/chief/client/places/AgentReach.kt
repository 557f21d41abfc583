package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A reach spoken plainly: a title, a rule, an optional note, the agent's own caps, the spaces it
 * reaches and what is always reachable.
 */
class AgentReach(
    val title: String,
    val rule: String,
    val note: String?,
    val ownTitle: String,
    val own: List<ReachOwnCap>,
    val spacesTitle: String,
    val spaces: List<ReachSpace>,
    val alwaysTitle: String,
    val always: List<String>,
    /**
     * The word table for the whole reach.
     */
    val words: ReachWords,
) {
    /**
     * of() removes repeated caps and spaces before construction, so these checks fail only for a
     * reach built directly.
     */
    init {
        pre(title.isNotEmpty() && rule.isNotEmpty() && ownTitle.isNotEmpty()
            && spacesTitle.isNotEmpty() && alwaysTitle.isNotEmpty()) { "a reach in words" }
        // Every cap and every space appears only once.
        pre(own.map { it.capId }.toSet().size == own.size
            && spaces.map { it.spaceId }.toSet().size == spaces.size) { "each cap and each space once" }
    }

    companion object {
        fun of(element: JsonElement?): AgentReach? {
            // The title, the rule, the three section titles and the word table are all required.
            // Any one missing makes the whole reach null.
            val title = reachText(element?.get("title")) ?: return null
            val rule = reachText(element["rule"]) ?: return null
            val ownTitle = reachText(element["own"]?.get("title")) ?: return null
            val spacesTitle = reachText(element["spaces"]?.get("title")) ?: return null
            val alwaysTitle = reachText(element["always"]?.get("title")) ?: return null
            val words = ReachWords.of(element["words"]) ?: return null
            // Rows that fail to parse are dropped, and a repeated cap or space keeps only its first row.
            val seenCaps = mutableSetOf<String>()
            // Dedupe runs after mapNotNull, so an unparsable row never claims an id that a later
            // valid row carries.
            val own = reachRows(element["own"]?.get("caps"), 100).mapNotNull(ReachOwnCap::of).filter { seenCaps.add(it.capId) }
            val seenSpaces = mutableSetOf<String>()
            val spaces = reachRows(element["spaces"]?.get("items"), 50).mapNotNull(ReachSpace::of).filter { seenSpaces.add(it.spaceId) }
            // Always-items that give no text are dropped.
            val always = reachRows(element["always"]?.get("items"), 20).mapNotNull(::reachText)
            // The note is the only optional text, and its absence does not drop the reach.
            return AgentReach(title, rule, reachText(element["note"]), ownTitle, own, spacesTitle, spaces,
                alwaysTitle, always, words)
        }
    }
}
