package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatMention
import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.ChatParticipantAgent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * User-facing strings for the chat's people, agents and mentions.
 */
internal object ChatPeopleWords {
    /** The room's subtitle: "You and <first name>" or "Just you", plus a working count when it is
     *  above zero. */
    fun who(enteredBy: String?, working: Int): String {
        pre(working >= 0) { "a count" }
        // A blank or whitespace-only name falls back to "Just you". Otherwise only the first
        // space-separated word is shown.
        val room = enteredBy?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { "You and ${it.split(" ").first()}" }
            ?: "Just you"
        // For example "Just you · 3 working". A count of 0 adds nothing.
        val result = if (working > 0) "$room · $working working" else room
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "words" }
        return result
    }

    /** One line on who can see the conversation. */
    fun privacy(friendName: String?): String =
        if (friendName != null) "Only you and $friendName see this conversation. Your Chiefs read it to answer here."
        else "Private to you. Your agents post here when they report to you."

    /** "Condensed 2×" for a positive count, empty otherwise. */
    fun condensed(droppedDays: Int): String {
        pre(droppedDays >= 0) { "a count" }
        return if (droppedDays > 0) "Condensed ${droppedDays}×" else ""
    }

    /** The mention chip for a person: shown by handle without "@", else by name. */
    fun choice(person: ChatParticipant): ChatMentionChoice =
        ChatMentionChoice(ChatMention.person(person.userId), person.handle?.removePrefix("@")?.takeIf(String::isNotEmpty) ?: person.name)

    /** The mention chip for an agent: a Chief shows as its owner's first name plus "'s Chief"; any
     *  other agent by handle without "@", else by name. */
    fun choice(agent: ChatParticipantAgent, person: ChatParticipant): ChatMentionChoice {
        // If the owner's name starts with a space, its first word is empty and the full name is
        // used instead.
        val display = if (agent.kind == "assistant") "${person.name.split(" ").firstOrNull()?.takeIf(String::isNotEmpty) ?: person.name}'s Chief"
        else agent.handle?.removePrefix("@")?.takeIf(String::isNotEmpty) ?: agent.name
        return ChatMentionChoice(ChatMention.agent(agent.agentId), display)
    }

    /** An agent row's short label: a Chief is named for its owner; any other agent by handle, else
     *  by name. */
    fun agentName(agent: ChatParticipantAgent, person: ChatParticipant): String {
        // Unlike choice, this uses the owner's full name and keeps the handle as it is, "@"
        // included.
        val result = if (agent.kind == "assistant") "${person.name}'s Chief" else (agent.handle ?: agent.name)
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "a name" }
        return result
    }

    /** An agent row inside a person row: the caller's own Chief is "Your Chief", anyone else's is
     *  their first name plus "'s Chief"; any other agent is shown by handle, else by name. */
    fun treeName(agent: ChatParticipantAgent, person: ChatParticipant): String {
        val result = when {
            // Here the first word is used without the empty-word fallback that choice has.
            agent.kind == "assistant" -> if (person.you) "Your Chief" else "${person.name.split(" ").first()}'s Chief"
            else -> agent.handle ?: agent.name
        }
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "a name" }
        return result
    }

    /** Whether someone can message an agent directly, unless the agent has its own place line. */
    fun agentReach(agent: ChatParticipantAgent, person: ChatParticipant): String =
        agent.placeLine ?: if (agent.acceptsMessages) "Answers under ${if (person.you) "your" else "${person.name}'s"} settings"
        else "Publishes updates · no direct messages"
}
