/*
 * Reads who replied in a thread from a JSON array and checks each replier's name and ids on
 * construction. list() drops entries it cannot use and keeps at most the first three valid ones.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

data class ThreadReplier(
    val userId: String?,
    val name: String,
    val agentId: String? = null,
    val agentName: String? = null,
) {
    init {
        // Matches the 1..500 trimmed length that list() accepts for names.
        pre(name.isNotBlank() && name.length <= 500) { "a replier is named" }
        pre(userId == null || ChatApi.isUuid(userId)) { "a replier's person is an exact id" }
        pre(agentId == null || ChatApi.isUuid(agentId)) { "a replier's agent is an exact id" }
    }

    companion object {
        /**
         * Yields an empty list when value.array is null or has more than 50 entries.
         */
        fun list(value: JsonElement?): List<ThreadReplier> = value.array
            ?.takeIf { it.size <= 50 }
            ?.mapNotNull { entry ->
                val userId = (ChatJson.text(entry["userId"]) ?: ChatJson.text(entry["user_id"]))?.lowercase()?.takeIf { ChatApi.isUuid(it) }
                val agentId = (ChatJson.text(entry["agentId"]) ?: ChatJson.text(entry["agent_id"]))?.lowercase()?.takeIf { ChatApi.isUuid(it) }
                val agentName = (entry["agentName"].string ?: entry["agent_name"].string)?.trim()?.takeIf { it.length in 1..200 }
                // With no usable name, the agent name stands in. An entry needs a name plus a user
                // or agent id, or it is skipped.
                val name = entry["name"].string?.trim()?.takeIf { it.length in 1..500 } ?: agentName
                if (name != null && (userId != null || agentId != null)) ThreadReplier(userId, name, agentId, agentName) else null
            }
            ?.take(3)
            ?: emptyList()
    }
}
