package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

/**
 * Who is actually in the Conversation, and which agents may be brought in.
 */
suspend fun ChatApi.roster(conversationId: String): ChatRoster {
    pre(ChatApi.isId(conversationId)) { "a conversation by id" }
    val answer = tools.call(
        "chief_conversation_participants",
        ChiefJson.objectOf("conversationId" to conversationId),
    )
    // Participants are required, but a missing bring list is read as none.
    val array = answer["participants"].array
        ?: throw ChiefError.unreadable("chief_conversation_participants")
    // Each participant once.
    val participants = array.mapNotNull(ChatParticipant::of).distinctBy { it.userId }
    val bring = (answer["bring"].array ?: emptyList()).mapNotNull(ChatBringable::of)
    // Bringables are deduped by agent, keeping the first row.
    return ChatRoster(participants, bring.distinctBy { it.agent })
}

/** Adds [agent] to the conversation when [add] is set, removes it otherwise. */
suspend fun ChatApi.changeAgent(conversationId: String, agent: String, add: Boolean) {
    // The agent must be the literal "chief" or a UUID.
    pre(ChatApi.isId(conversationId) && (agent == "chief" || ChatApi.isUuid(agent))) {
        "a conversation and one participant"
    }
    // The add flag picks the tool, and the answer is not read.
    tools.call(
        if (add) "chief_conversation_agent_add" else "chief_conversation_agent_remove",
        ChiefJson.objectOf("conversationId" to conversationId, "agent" to agent),
    )
}
