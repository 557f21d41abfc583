package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * Gathers one message's reactions and says who reacted and as what.
 *
 * Who names the person, never what they do: there is no action, tap, header,
 * or route here. Agent reactions are identified as an agent, and the signed
 * reader's own reaction reads "You".
 */
object ChatReactions {

    /** Reactions folded into one group per emoji, first seen first. */
    fun groups(reactions: List<ThreadReaction>): List<ChatReactionGroup> {
        // Insertion order keeps groups in the order each emoji first appears: reactions a, b, a
        // give group a (two) then group b.
        val buckets = LinkedHashMap<String, MutableList<ThreadReaction>>()
        for (reaction in reactions) {
            buckets.getOrPut(reaction.emoji) { mutableListOf() }.add(reaction)
        }
        val grouped = buckets.map { ChatReactionGroup(it.key, it.value) }
        // Each reaction goes into exactly one bucket, so the group sizes add up to the input size.
        check(ContractKind.POSTCONDITION, grouped.sumOf { it.reactions.size } == reactions.size) { "every reaction once" }
        return grouped
    }

    /**
     * The name a reaction carries to a screen reader. The signed reader is
     * "You"; an agent goes by its own name, and a Chief is named for whose
     * Chief it is.
     */
    fun name(reaction: ThreadReaction, signedUserId: String?): String {
        val isSelf = signedUserId != null &&
            reaction.userId == signedUserId.lowercase()
        // A missing or blank name falls back to "Someone", so the display is never blank.
        val display = reaction.name?.ifBlank { null } ?: "Someone"
        // This is non-null only when agentId is set. A blank agentName still yields "Agent".
        val agent = if (reaction.agentId != null) reaction.agentName?.ifBlank { null } ?: "Agent" else null

        val who = when {
            agent == null -> if (isSelf) "You" else display
            // A Chief is named from the first word of the display: a two-word display gives
            // "<first>'s Chief". If the display starts with a space, the first piece is empty, and
            // the whole display is used instead.
            agent.equals("Chief", ignoreCase = true) ->
                if (isSelf) "Your Chief"
                else "${display.split(" ").first().ifEmpty { display }}'s Chief"
            else -> agent
        }
        check(ContractKind.POSTCONDITION, who.isNotBlank()) { "a name" }
        return who
    }

    /** Who reacted, in plain language for one utterance: at most ten names, then a count of the others. */
    fun names(reactions: List<ThreadReaction>, signedUserId: String?): String {
        pre(reactions.isNotEmpty()) { "somebody reacted" }
        // If there are twelve reactions, ten names are shown, followed by "and 2 others".
        val shown = reactions.take(10).map { reaction ->
            val name = name(reaction, signedUserId)
            // The suffix marks an agent even though the agent's name alone could read like a
            // person's.
            if (reaction.agentId != null) "$name (agent)" else name
        }
        val others = reactions.size - shown.size
        val joined = when {
            others > 0 -> "${shown.joinToString(", ")} and $others ${if (others == 1) "other" else "others"}"
            // One name stands alone. Two names read "A and B", and three read "A, B and C".
            shown.size == 1 -> shown[0]
            else -> "${shown.dropLast(1).joinToString(", ")} and ${shown.last()}"
        }
        check(ContractKind.POSTCONDITION, joined.isNotBlank()) { "names" }
        return joined
    }
}
