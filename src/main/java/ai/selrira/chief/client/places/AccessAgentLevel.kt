/*
 * Reads one agent's name, optional id and access level from JSON, returning null if the name or
 * level can't be read.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

// An agent's access level, by name.
data class AccessAgentLevel(
    val agentId: String?,
    val name: String,
    val level: AgentLevel,
) {
    init {
        pre(name.isNotEmpty()) { "an agent is named" }
    }
    companion object {
        fun of(value: JsonElement): AccessAgentLevel? {
            // The name is cut to 120 characters before the non-empty precondition is applied.
            val name = ChatJson.text(value["name"])?.take(120) ?: return null
            val level = AgentLevel.of(value) ?: return null
            return AccessAgentLevel(ChatJson.text(value["agentId"]), name, level)
        }
    }
}
