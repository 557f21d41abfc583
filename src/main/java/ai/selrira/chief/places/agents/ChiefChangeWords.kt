package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentGrant
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.ChiefComputer
import ai.selrira.chief.client.places.RoutingPreference
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * Plain words for the agents place: computers, spaces, routing and what an
 * agent can reach.
 *
 * All platform-free.
 */
object ChiefChangeWords {

    /** The computer row's second line: its status and its engines. */
    fun computerLine(c: ChiefComputer): String = run {
        val s = listOfNotNull(c.status.words, c.engines).joinToString(" · ")
        // Whichever of the status words and the engines is null is left out with no stray
        // separator, and the postcondition fails if nothing is left.
        check(ContractKind.POSTCONDITION, s.isNotEmpty() && '\n' !in s) { "one line" }
        s
    }

    /** A computer's name on the row, marked when it is the primary one. */
    fun computerTitle(c: ChiefComputer): String = run {
        val s = if (c.primary) "${c.name} (primary)" else c.name
        check(ContractKind.POSTCONDITION, s.startsWith(c.name)) { "its name first" }
        s
    }

    /** Who is in the space: the names given, and a count for the rest. */
    fun peopleWords(space: AgentSpace): String = run {
        // Blank names are not counted as named, so they fall into the count of others.
        val named = space.peopleNames.filter { it.isNotBlank() }
        // More names than people must not give a negative count; with 5 people and 2 names this
        // reads "A, B and 3 others".
        val unnamed = maxOf(0, space.people - named.size)
        val s = when {
            // With no names, zero or one person both read as "Only you".
            named.isEmpty() ->
                if (space.people <= 1) "Only you" else "${space.people} people"
            unnamed > 0 -> "${named.joinToString(", ")} and $unnamed " +
                if (unnamed == 1) "other" else "others"
            named.size == 1 -> named[0]
            else -> "${named.dropLast(1).joinToString(", ")} and ${named.last()}"
        }
        check(ContractKind.POSTCONDITION, s.isNotEmpty()) { "words" }
        s
    }

    /** How many of the person's connections the agent can reach. No grant
     *  means all of them, among the person's own agents. */
    fun reach(grant: AgentGrant?): String = run {
        // A grant with no ceiling and no grant at all both mean every connection, but only the
        // missing grant limits it to the person's own agents.
        val s = when (val cap = grant?.keyCeiling) {
            null -> if (grant == null) "All your connections, among your own agents"
                    else "All your connections"
            0 -> "None of your connections"
            1 -> "Only one of your connections"
            else -> "Only $cap of your connections"
        }
        check(ContractKind.POSTCONDITION, s.isNotEmpty()) { "words" }
        s
    }

    /** The routing row's title, with a short note on its rules when they are known. */
    fun routingTitle(
        routing: List<RoutingPreference>?,
        computers: Map<String, String>,
    ): String {
        val note: String? = when {
            // Unknown routing gets no note, unlike an empty list, which reads as automatic.
            routing == null -> null
            routing.isEmpty() -> "Automatic"
            routing.size == 1 -> {
                val r = routing[0]
                // An empty repository means the rule covers any work.
                val about = r.repository.ifEmpty { "Any work" }
                // A rule pointing at a computer that is not in the map still gets words.
                val at = computers[r.deviceId] ?: "a computer no longer listed"
                "1 rule ($about → $at)"
            }
            else -> "${routing.size} rules"
        }
        val s = if (note == null) "Project routing (optional)"
                else "Project routing (optional) · $note"
        check(ContractKind.POSTCONDITION, s.startsWith("Project routing (optional)")) { "the fold's name first" }
        return s
    }

    /** A space's line: its level when asked for, then its warning or who is in it. */
    fun spaceLine(space: AgentSpace, folded: Boolean): String = run {
        val level = if (folded) space.level?.name else null
        // A warning takes the place of the people words.
        val s = listOfNotNull(level, space.warning ?: peopleWords(space)).joinToString(" · ")
        check(ContractKind.POSTCONDITION, s.isNotEmpty()) { "words" }
        s
    }

    /** What folds and what doesn't. Of the spaces here without a warning,
     *  those sharing the most common level fold together when two or more
     *  do; the rest are shown. */
    fun fold(spaces: List<AgentSpace>): SpacesFold {
        val room = spaces.filter { it.here }          // what the place has
        val sure = room.filter { it.warning == null } // what carries no warning
        // Only the single most frequent level among warning-free spaces can fold, and only if at
        // least two share it. Spaces with no level never fold. Levels A, A, B fold the two A
        // spaces; A, B fold nothing.
        val agreed = sure.mapNotNull { it.level?.name }.groupingBy { it }.eachCount()
            .entries.maxByOrNull { it.value }?.takeIf { it.value >= 2 }
        val folded = if (agreed == null) emptyList()
            else room.filter { it.warning == null && it.level?.name == agreed.key }
        val foldedIds = folded.map { it.spaceId }.toSet()
        // Shown spaces keep the order they have in the list.
        val shown = room.filterNot { it.spaceId in foldedIds }
        val out = SpacesFold(shown = shown, folded = folded, common = agreed?.key)
        post(out.shown.size + out.folded.size == room.size) { "each space it is in once" }
        return out
    }

    /** The spaces shown, the spaces folded, and the level the folded ones share. */
    class SpacesFold(
        val shown: List<AgentSpace>,
        val folded: List<AgentSpace>,
        val common: String?,
    ) {
        /**
         * These always hold for what fold builds, because a level is named only when it has two or
         * more spaces.
         */
        init { pre((common == null) == folded.isEmpty()) { "a fold names the level its spaces share" }
                pre(folded.isEmpty() || folded.size >= 2) { "a fold holds two or more" } }
    }

    fun foldTitle(count: Int, rest: Boolean): String {
        pre(count >= 2) { "a fold holds two or more" }
        return "$count ${if (rest) "other spaces" else "spaces"}"
    }

    fun foldLine(level: String): String {
        pre(level.isNotEmpty()) { "a level" }
        return "All set to $level · tap to review"
    }

    /** The reach row's title. */
    fun reachTitle(grant: AgentGrant?): String =
        "Connections it can reach · ${reach(grant)}"

    /** The ceiling as a person reads it, not as the wire spells it. */
    fun ceiling(grant: AgentGrant): String = when (grant.keyCeiling) {
        null -> "All your connections, including ones you add later."
        0 -> "No connections: you held it to none."
        1 -> "One of your connections, as you chose. Connections says which."
        else -> "${grant.keyCeiling} of your connections, as you chose. Connections says which."
    }

}
