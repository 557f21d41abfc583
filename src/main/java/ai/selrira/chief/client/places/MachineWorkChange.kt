/*
 * Holds a requested change to a machine's work settings and builds its JSON body for a given
 * device id. Each `Switch` checks its agent reference when it is created. `init` then allows at
 * most 500 switches and no agent twice, ignoring case.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonObject

class MachineWorkChange(
    private val assistant: Boolean?,

    private val wakeSessions: Boolean?,

    val agents: List<Switch>,
) {
    class Switch(agent: String, on: Boolean) {
        val agent: String = run {
            pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
            agent
        }
        val on: Boolean = on
    }

    init {
        pre(agents.size <= 500) { "at most 500 agents" }
        val ids = agents.map { it.agent.lowercase() }
        pre(ids.toSet().size == agents.size) { "each agent once" }
    }

    fun json(deviceId: String): JsonObject = ChiefJson.objectOf(
        "deviceId" to deviceId,
        "assistant" to assistant,
        "wakeSessions" to wakeSessions,
        "agents" to agents.map { mapOf("agent" to it.agent, "on" to it.on) }.takeIf { it.isNotEmpty() },
    )

    /**
     * True when the change would alter nothing.
     */
    val isEmpty: Boolean
        get() = assistant == null && wakeSessions == null && agents.isEmpty()
}
