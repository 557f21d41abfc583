package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre

import java.util.Locale

import kotlinx.serialization.json.JsonElement

/**
 * An agent on the roster.
 *
 * The given agent id must be a UUID; [agentId] holds it in lowercase.
 */
class ChatParticipantAgent internal constructor(
    agentId: String,
    val name: String,
    val kind: String,
    val handle: String?,
    val acceptsMessages: Boolean,
    val yours: Boolean,
    val wake: String?,
    val computer: String?,
    val system: String?,
    val host: String?,
    val face: String?,
) {
    /**
     * Locale.ROOT keeps the lowercasing the same whatever the device locale, so equal UUIDs in
     * different case give the same agentId.
     */
    val agentId: String = agentId.lowercase(Locale.ROOT)

    init {
        // This checks the id as given, before lowercasing, because the constructor parameter hides
        // the property here.
        pre(ChatApi.isUuid(agentId)) { "an agent by Core's id" }
        pre(name.isNotEmpty()) { "an agent is named" }
    }

    /** Whether this agent is the Device Chief. */
    val deviceChief: Boolean get() = DeviceChief.isOne(kind, wake)

    /** Whether this agent is the Systems Agent. */
    val systemAgent: Boolean get() = PlaceSystemAgent.isOne(kind, wake)

    /** An assistant, a standing agent, the Device Chief or the Systems Agent. */
    val primaryIdentity: Boolean
        get() = kind == "assistant" || kind == "standing" || deviceChief || systemAgent

    /**
     * The place line for this agent, from [PlaceSystemAgent.placeLine].
     */
    val placeLine: String?
        get() = PlaceSystemAgent.placeLine(kind, wake, name, computer, system, host)

    companion object {
        fun of(value: JsonElement): ChatParticipantAgent? {
            // A missing or non-UUID id returns null rather than reaching the init check, so one
            // bad agent is skipped and does not fail the whole roster.
            val agentId = ChatJson.text(value["agentId"])?.takeIf { ChatApi.isUuid(it) } ?: return null
            // Missing fields fall back: the name to the handle, then "An agent", and the kind to
            // "unknown".
            return ChatParticipantAgent(
                agentId = agentId,
                name = ChatJson.text(value["name"]) ?: ChatJson.text(value["handle"]) ?: "An agent",
                kind = ChatJson.text(value["kind"]) ?: "unknown",
                handle = ChatJson.text(value["handle"]),
                acceptsMessages = value["acceptsMessages"]?.bool == true,
                yours = value["yours"]?.bool == true,
                wake = DeviceChief.wake(value),
                computer = DeviceChief.computer(value),
                system = PlaceSystemAgent.system(value),
                host = PlaceSystemAgent.host(value),
                face = agentFaceOf(value["face"]),
            )
        }
    }
}
