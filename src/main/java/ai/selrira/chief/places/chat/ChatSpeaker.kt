package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.FacePerson

/**
 * How one message is spoken on this screen: whose words, under whose name.
 * Every message is one of these.
 */
sealed class ChatSpeaker {

    /** My own words. */
    object Me : ChatSpeaker()

    /** The Chief, when a reply names no agent. */
    class Chief(val machine: String?) : ChatSpeaker()

    /** An agent's words: who owns the agent and which machine they came from. */
    class Agent(
        val label: String,
        val owner: FacePerson,
        val mine: Boolean,
        val machine: String?,
        val chief: Boolean = false,
        /** The guest's name, when a guest's message carried this agent. */
        val guestOf: String? = null,
        /** The agent's id, as given on the message. */
        private val agentId: String? = null,
        /** The agent's name as given on the message; the mark falls back to the label. */
        private val agentName: String? = null,
    ) : ChatSpeaker() {
        /**
         * The mark takes the agent's own name and falls back to the label only when no name came
         * with the message.
         */
        val mark: AgentMark get() = AgentMark.of(chief, agentId, agentName ?: label)
    }

    /** Another person: name and face. */
    class Other(val name: String, val person: FacePerson, val guest: Boolean = false) : ChatSpeaker()

    companion object {
        /** Whether a message is my own words: a person turn, or a shared message I wrote without an agent. */
        fun isMine(message: ThreadMessage, selfId: String?): Boolean =
            message.role == ThreadMessage.Role.PERSON ||
                (message.role == ThreadMessage.Role.SHARED && message.agent == null && selfId != null && message.authorId == selfId)

        /**
         * The assistant-with-author check runs before the role switch, so such a message never
         * becomes an Agent or the Chief.
         */
        fun of(message: ThreadMessage, selfId: String?, self: FacePerson, placePeople: PeopleMap?): ChatSpeaker {
            val agent = message.agent
            // An assistant message with no agent but an author's name is spoken by that person.
            if (message.role == ThreadMessage.Role.ASSISTANT && agent == null && message.authorName != null) {
                return Other(message.authorName, FacePerson(message.authorName, placePeople?.picture(message.authorId)))
            }
            return when (message.role) {
                ThreadMessage.Role.PERSON -> Me
                // An agent named "Chief" (in any case) reads as the Chief.
                ThreadMessage.Role.ASSISTANT -> if (agent != null) {
                    val chief = agent.equals("Chief", ignoreCase = true)
                    // An agent on an assistant reply is always my own: self is the owner, mine is
                    // true, and a Chief agent reads "Your Chief".
                    Agent(if (chief) "Your Chief" else agent, self, true, message.machine, chief = chief, guestOf = null, agentId = message.agentId, agentName = agent)
                } else {
                    // Only an assistant reply that has neither an agent nor an author's name
                    // reaches this branch.
                    Chief(message.machine)
                }
                ThreadMessage.Role.SHARED -> {
                    // With no selfId, no shared message counts as mine.
                    val mine = selfId != null && message.authorId == selfId
                    val sender = message.authorName ?: "Someone"
                    val speaker =
                        if (mine) self
                        else FacePerson(sender, if (message.authorGuest) null else placePeople?.picture(message.authorId))
                    if (agent != null) {
                        val chief = agent.equals("Chief", ignoreCase = true)
                        // "Sam Ray" gives "Sam's". If the first word is empty, as with a leading
                        // space, the whole sender name is used instead.
                        val base = if (mine) "Your" else "${sender.split(" ").firstOrNull()?.takeIf { it.isNotEmpty() } ?: sender}'s"
                        // Other agents keep their own name, so only the Chief label carries the
                        // owner.
                        val label = if (chief) "$base Chief" else agent
                        // A guest's agent keeps the guest's name.
                        Agent(label, speaker, mine, message.machine, chief = chief, guestOf = if (message.authorGuest) sender else null, agentId = message.agentId, agentName = agent)
                    } else if (mine) {
                        Me
                    } else {
                        Other(sender, speaker, guest = message.authorGuest)
                    }
                }
            }
        }
    }
}
