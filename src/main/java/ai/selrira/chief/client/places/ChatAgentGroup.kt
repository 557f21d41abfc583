/*
 * Reads an agent group from JSON and writes it back as a map body; read throws
 * ChiefError.unreadable rather than return a partial group.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * An agent group: its ordered `agentIds` and its lead.
 */
data class ChatAgentGroup(
    val agentIds: List<String>,
    val leadAgentId: String?,
) {
    /** The group as a JSON body. */
    fun wire(): Map<String, Any?> =
        mapOf(
            "agentIds" to agentIds,
            "leadAgentId" to leadAgentId,
        )

    companion object {
        /** Decode and validate an agent group. */
        fun read(element: JsonElement?): ChatAgentGroup {
            // Each id is lowercased before the UUID check, so mixed-case ids are accepted and
            // stored lowercase; one bad item fails the whole group.
            val agentIds =
                (element["agentIds"].array ?: throw ChiefError.unreadable("agent group"))
                    .map { item ->
                        (item.string ?: throw ChiefError.unreadable("group agent"))
                            .lowercase()
                            .takeIf(ChatApi::isUuid)
                            ?: throw ChiefError.unreadable("group agent")
                    }
            val leadAgentId = element["leadAgentId"].string?.lowercase()
            // At most 1000 distinct ids; an empty list must have no lead, and a non-empty list
            // needs a lead among its ids, so [a, b] with lead c is rejected.
            if (
                agentIds.size > 1_000 ||
                agentIds.toSet().size != agentIds.size ||
                (agentIds.isEmpty() && leadAgentId != null) ||
                (agentIds.isNotEmpty() && leadAgentId !in agentIds)
            ) {
                throw ChiefError.unreadable("group lead")
            }
            return ChatAgentGroup(agentIds, leadAgentId)
        }
    }
}
