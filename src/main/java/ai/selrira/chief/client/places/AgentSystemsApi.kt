/*
 * Wraps agent-system calls in typed results, using the tool client for reading, choosing, removing
 * and connecting keys, and the owner client for adding a server. Each method first checks its
 * arguments with pre, then makes one call, then checks the shape of the answer. If the answer is
 * missing the part it needs, the method throws ChiefError.unreadable, naming the call. The two
 * clients are the only state, so the methods can be called in any order.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Agent-system calls over the tool and owner clients. */
class AgentSystemsApi(
    @JvmField val tools: ToolClient,
    @JvmField val owner: OwnerClient,
) {
    /** Reads the agent-system keys, the keys needing setup and, when [look] is set, what each look found. */
    suspend fun read(look: Boolean = false): AgentSystemsRead {
        // When look is true, the tool runs with a look flag and a 90 timeout; otherwise it is
        // called with no arguments.
        val result: JsonElement = try {
            if (look) {
                // A look gets a longer timeout.
                tools.call(
                    tool = "chief_agent_systems",
                    args = ChiefJson.objectOf("look" to true),
                    timeout = 90,
                )
            } else {
                tools.call(tool = "chief_agent_systems")
            }
        } catch (e: ChiefError) {
            // An unknown tool reads as no agent systems.
            if (e.code == ChiefError.Code.UNKNOWN_TOOL) return AgentSystemsRead.NONE
            // Only an UNKNOWN_TOOL error becomes the empty NONE read; every other ChiefError
            // reaches the caller.
            throw e
        }
        // Keys are required: a missing or non-array value throws, while needsSetup and looked
        // default to empty lists.
        val array = result.get("keys").array
            ?: throw ChiefError.unreadable("chief_agent_systems")
        // Only the first 100 entries are parsed, and entries that SystemKey.of rejects are
        // dropped. Among repeated keyIds, distinctBy keeps the first, so 150 entries with two
        // sharing an id give at most 99 keys.
        val keys = array.take(100).mapNotNull { b -> SystemKey.of(b) }
            .distinctBy { it.keyId }
        val read = AgentSystemsRead(
            keys = keys,
            levels = AgentSystemsRead.levelsOf(result.get("levelWords"), keys),
            setups = (result.get("needsSetup").array ?: emptyList())
                .take(100).mapNotNull { el -> SystemSetup.of(el) }
                .distinctBy { it.keyId },
            looked = (result.get("looked").array ?: emptyList())
                .take(20).mapNotNull mapLooked@{ el ->
                    val name = OverviewRead.words(el.get("name"), 200) ?: return@mapLooked null
                    // Looked entries are capped at 20, and an entry without a readable name is
                    // dropped. A missing outcome reads as "failed".
                    SystemLook(
                        name = name,
                        outcome = el.get("outcome").string ?: "failed",
                    )
                },
        )
        // Checks that the built read holds exactly the keys parsed above.
        post(read.keys.size == keys.size) { "each key read" }
        return read
    }

    /** Sets the agents chosen for a key. */
    suspend fun choose(keyId: String, modes: List<SystemAgentChoice>): SystemKey {
        // Allows 0 to 32 choices, so an empty list is sent as is.
        pre(keyId.isNotEmpty() && modes.size <= 32) { "a key and at most 32 choices" }
        val result = tools.call(
            tool = "chief_agent_system_set",
            args = ChiefJson.objectOf(
                "keyId" to keyId,
                "agents" to modes.map { it.json() },
            ),
        )
        val key = SystemKey.of(result.get("key"))
        // The answer must carry a key with the same id that was asked for; a key with another id
        // counts as unreadable.
        if (key == null || key.keyId != keyId) {
            throw ChiefError.unreadable("chief_agent_system_set")
        }
        check(ContractKind.POSTCONDITION, key.keyId == keyId) { "the key chosen for" }
        return key
    }

    /** Removes a key. */
    suspend fun setAside(keyId: String) {
        pre(keyId.isNotEmpty()) { "a key" }
        val result = tools.call(
            tool = "chief_agent_system_set",
            args = ChiefJson.objectOf("keyId" to keyId, "remove" to true),
        )
        // Only an explicit removed true succeeds; false, a missing value or a non-boolean throws.
        if (result.get("removed").bool != true) {
            throw ChiefError.unreadable("chief_agent_system_set")
        }
    }

    /** Gets the steps that connect an agent of a key to this Chief. */
    suspend fun connect(key: SystemKey, agent: SystemAgent): SystemConnectCode {
        // The agent must be able to connect, and the key must list an agent with the same name.
        val reachable = agent.connects &&
            key.agents.any { it.name == agent.name }
        pre(reachable) { "an agent of the key that reaches its Chief from a server" }
        // Both ids must match AgentSystemWords.SEGMENT before they are sent.
        pre(AgentSystemWords.SEGMENT.matches(key.keyId) && AgentSystemWords.SEGMENT.matches(agent.name)) {
            "a key and an agent a path holds"
        }
        val result = tools.call(
            tool = "chief_agent_system_connect",
            args = ChiefJson.objectOf(
                "keyId" to key.keyId,
                "agent" to agent.name,
            ),
        )
        // If the answer cannot be read, the error names the agent by its shown name.
        val code = SystemConnectCode.of(result, agent.shownName)
            ?: throw ChiefError.unreadable("connecting ${agent.shownName} to your Chief")
        check(ContractKind.POSTCONDITION, code.steps.isNotEmpty()) { "the steps to paste" }
        return code
    }

    /**
     * Adds a server of an agent system, asking for approvals.
     *
     * Answers with the approval request when one is pending, else with the added key.
     */
    suspend fun addServer(
        system: String,
        url: String,
        apiKey: String,
        agent: String,
    ): ServerAdd {
        // Only "hermes" and "openclaw" are accepted, and the lengths are bounded: url up to 500,
        // apiKey up to 600, agent up to 64.
        pre(system == "hermes" || system == "openclaw") { "a system Chief reaches" }
        pre(
            url.isNotEmpty() && url.length <= 500 &&
                apiKey.isNotEmpty() && apiKey.length <= 600 &&
                agent.isNotEmpty() && agent.length <= 64,
        ) { "an address, a key and a profile the route takes" }
        val result = owner.post(
            path = "/agent-systems/server",
            body = ChiefJson.objectOf(
                "system" to system,
                "url" to url,
                "apiKey" to apiKey,
                "agent" to agent,
                "approvals" to true,
            ),
        )
        // A pending approval object takes precedence over any key in the answer.
        val pending = result.get("approval")
        if (pending is JsonObject) {
            // The request id is kept only if it is 1 to 64 letters, digits or hyphens. For
            // example, "ab-12" is kept, while "ab 12" becomes null.
            val request = pending.get("request").string?.let {
                Regex("""^[A-Za-z0-9-]{1,64}$""").matchEntire(it)?.value
            }
            return ServerAdd.Approval(request)
        }
        // Without an approval, a readable key is required.
        val key = SystemKey.of(result.get("key"))
            ?: throw ChiefError.unreadable("adding the server")
        return ServerAdd.Added(key)
    }
}
