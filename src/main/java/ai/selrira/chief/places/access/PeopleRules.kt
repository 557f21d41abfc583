package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AccessLine
import ai.selrira.chief.client.places.AccessPerson
import ai.selrira.chief.client.places.AccessReach
import ai.selrira.chief.client.places.AccessSpace
import ai.selrira.chief.client.places.AccessSummary
import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.contract.post
import ai.selrira.chief.places.spaces.SpaceWords

/** What a person's access lines come to: their spaces, and a summary of what each side reaches. */
object PeopleRules {
    /** Their first name. */
    fun first(person: AccessPerson): String = SpaceWords.firstName(person.name)

    /**
     * One row per space named in the person's lines, with your chief line there, its level and words,
     * and their chief lines there.
     */
    fun spaces(
        person: AccessPerson,
        switches: List<AccessSpace>,
    ): List<PersonSpace> {
        // Keeps spaces in first-seen order, your lines before theirs; a space's name comes from
        // the first line naming it.
        val seen = linkedMapOf<String, String>()
        for (line in person.youGive + person.givesYou) {
            // Lines with no space id add no row.
            val id = line.spaceId ?: continue
            if (id !in seen) seen[id] = line.space
        }
        return seen.map { (id, name) ->
            val yours = person.youGive.firstOrNull { it.spaceId == id && isChief(it, person.youGive) }
            val sw = switches.find { it.id == id }
            val level =
                when {
                    // A switchable space you cannot ask in shows off, whatever level your line
                    // has.
                    sw?.switchable == true && !sw.canAsk -> "off"

                    else -> yours?.level?.level ?: "off"
                }
            val rigor = yours?.level?.words ?: ""
            // All their chief lines in this space are kept, not just the first.
            val theirs = person.givesYou.filter { it.spaceId == id && isChief(it, person.givesYou) }
            PersonSpace(id, name, yours, level, rigor, theirs)
        }.also { rows ->
            post(rows.map { it.id }.toSet().size == rows.size) { "each space once" }
        }
    }

    /** A line counts as a chief's when it is an assistant's, or when no line among [lines] has a kind. */
    private fun isChief(
        line: AccessLine,
        lines: List<AccessLine>,
    ): Boolean = line.kind == "assistant" || lines.none { it.kind != null }

    /** The higher of two levels, by their order in [AgentLevel.IDS]. */
    fun higher(
        a: String,
        b: String,
    ): String = if (AgentLevel.IDS.indexOf(a) < AgentLevel.IDS.indexOf(b)) b else a

    /** The person's own summary, or one computed from their spaces when they have none. */
    fun summary(
        person: AccessPerson,
        switches: List<AccessSpace>,
    ): AccessSummary {
        // A summary the person already has is returned as is, and no spaces are computed.
        person.summary?.let { return it }
        val spaces = spaces(person, switches)
        val youCanAsk = reach(spaces.map { it.name to it.level })
        val theyCanAsk = reach(spaces.flatMap { row -> row.theirs.map { row.name to it.level.level } })
        val computed = AccessSummary(youCanAsk, theyCanAsk, theyCanAsk.level == "off")
        post(computed.oneSided == (computed.youCanAsk.level == "off")) {
            "one-sided when they give nothing"
        }
        return computed
    }

    private fun reach(pairs: List<Pair<String, String>>): AccessReach {
        // Off pairs are dropped, so they neither raise the level nor name a place.
        val levels = pairs.filter { it.second != "off" }
        // Starting at off makes an empty list reach off; an id missing from IDS has index -1 and
        // loses to any listed one.
        val level = levels.fold("off") { acc, (_, l) -> higher(acc, l) }
        return AccessReach(
            level = level,
            levelName = PeopleWords.levelName(level),
            where = PeopleWords.where(levels.map { it.first }.distinct()),
        )
    }
}
