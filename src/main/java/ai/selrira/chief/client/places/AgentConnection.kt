/*
 * Turns a JSON answer into a checked connection record. The companion's of reads the nested agent
 * first, then the code, and returns null if either is missing or empty; the init then rechecks the
 * code. Agent.of likewise needs a non-empty id and a name that AgentsPlaceApi.words accepts. The
 * expiry is kept as raw text and turned into an Instant through AgentsPlaceApi.time each time
 * expires is read.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The answer to making a connection: the agent, the connection code, when it expires,
 * and the address and setup it connects to.
 */
class AgentConnection(
    val agent: Agent,
    val code: String,
    private val expiresAt: String?,
    val mcpUrl: String?,
    val setup: String?,
) {
    init {
        pre(code.isNotEmpty()) { "a connection has its code" }
    }

    /** When the code stops working. */
    val expires: Instant? get() = AgentsPlaceApi.time(expiresAt)

    class Agent(
        val id: String,
        private val coreAgentId: String?,
        val name: String,
    ) {
        init {
            pre(id.isNotEmpty() && name.isNotEmpty()) { "an agent has an id and a name" }
        }

        companion object {
            fun of(element: JsonElement?): Agent? {
                val id = get(element, "id").string?.takeIf { it.isNotEmpty() } ?: return null
                val name = AgentsPlaceApi.words(get(element, "name").string) ?: return null
                // coreAgentId goes in as read, with no check, and may be null.
                return Agent(id, get(element, "coreAgentId").string, name)
            }
        }
    }

    companion object {
        fun of(answer: JsonElement): AgentConnection? {
            val agent = Agent.of(get(answer, "agent")) ?: return null
            val code = get(answer, "code").string?.takeIf { it.isNotEmpty() } ?: return null
            // expiresAt, mcpUrl and setup are optional, so a missing field stays null here.
            return AgentConnection(
                agent,
                code,
                get(answer, "expiresAt").string,
                get(answer, "mcpUrl").string,
                get(answer, "setup").string,
            )
        }
    }
}
