/*
 * Reads the workspace's answer to a registration into an AgentAllowed. The registration object
 * must carry an id, an agentName and a status, or of gives null; the agent part is optional.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** Registering is the workspace saying yes. **/
class AgentAllowed(
    val registration: Registration,
    /** How far the chat side knows, when the page already has it. **/
    val agent: AgentConnection.Agent?,
) {
    class Registration(val id: String, val agentName: String, val status: String)
    companion object {
        fun of(answer: JsonElement): AgentAllowed? {
            val registration = answer["registration"]
            // An empty id counts as missing, but an empty agentName or status is kept.
            val id = registration["id"].string?.takeIf { it.isNotEmpty() } ?: return null
            val agentName = registration["agentName"].string ?: return null
            val status = registration["status"].string ?: return null
            return AgentAllowed(
                Registration(id, agentName, status),
                AgentConnection.Agent.of(answer["agent"]),
            )
        }
    }
}
