/*
 * Models one agent read from a JSON entry. `of` pulls the fields out and returns null when the
 * entry lacks a usable agent id or name; the init checks guard direct construction. The derived
 * properties then classify the agent and choose the single line it is shown with.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One agent a Chief can bring into the conversation. */
data class ChatBringable(
    val agent: String,
    val name: String,
    val kind: String,
    val handle: String?,
    val acceptsMessages: Boolean,
    val wake: String?,
    val computer: String?,
    val system: String?,
    val host: String?,
    val warnings: List<JsonElement>,
) {
    init {
        // The agent must be exactly lowercase "chief" or pass ChatApi.isUuid.
        pre(agent == "chief" || ChatApi.isUuid(agent)) { "Chief or an agent's unchanged UUID" }
        pre(name.isNotBlank()) { "an agent is named" }
    }

    /**
     * Recomputed on each access from kind and wake; nothing is cached.
     */
    val deviceChief get() = DeviceChief.isOne(kind, wake)
    val systemAgent get() = PlaceSystemAgent.isOne(kind, wake)

    /** Chief itself, a standing agent, a device Chief or a system agent. */
    val primaryIdentity get() =
        agent == "chief" || kind == "standing" || deviceChief || systemAgent

    /**
     * Null when PlaceSystemAgent.placeLine gives no line for this kind and wake.
     */
    val placeLine: String? get() =
        PlaceSystemAgent.placeLine(kind, wake, name, computer, system, host)

    /** The one line shown for this agent, whatever its nature. */
    val line: String get() = when {
        // Chief is matched first, so it shows this label whatever its kind.
        agent == "chief" -> "Bring your Chief"
        // Example: a standing agent with no handle that does not accept messages shows "name ·
        // Updates only".
        kind != "standing" -> name
        else -> "${handle ?: name} · ${if (acceptsMessages) "Answers when mentioned" else "Updates only"}"
    }

    companion object {
        fun of(value: JsonElement): ChatBringable? {
            // A missing kind becomes "unknown", so the entry is still accepted.
            val kind = ChatJson.text(value["kind"]) ?: "unknown"
            // "agent" takes precedence over "agentId". If both are missing, there is no agent.
            val agent = ChatJson.text(value["agent"]) ?: ChatJson.text(value["agentId"]) ?: return null
            // Filtering here returns null for a bad entry instead of letting it reach the init
            // checks.
            if (agent != "chief" && !ChatApi.isUuid(agent)) return null
            val name = ChatJson.text(value["name"]) ?: return null
            return ChatBringable(
                agent = agent.lowercase(),
                name = name,
                kind = kind,
                handle = ChatJson.text(value["handle"]),
                acceptsMessages = value["acceptsMessages"].bool == true,
                wake = DeviceChief.wake(value),
                computer = DeviceChief.computer(value),
                system = PlaceSystemAgent.system(value),
                host = PlaceSystemAgent.host(value),
                warnings = PlaceSystemAgent.warnings(value),
            )
        }
    }
}
