package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/*
 * One agent in a space, as the server sends it: who holds it and who may
 * reach it.
 */
public data class SpaceAgent(
    val id: String,
    val name: String,
    val kind: String?,
    val owner: SpacePersonRef,
    val yours: Boolean,
    /* null when the server omitted the flag rather than saying yes or no. */
    val acceptsMessages: Boolean?,
    private val reach: List<SpaceReach>,
    val guestAgentId: String?,
    /* When the viewer last read this agent, if ever. */
    private val lastReadAt: Instant?,
    val readsWhen: String?,
    /* The agent's wake mode (see DeviceChief). */
    val wake: String?,
    /* The computer the agent runs for, if any (see DeviceChief). */
    val computer: String?,
    /* The system and host of a computer agent (see PlaceSystemAgent). */
    private val system: String?,
    val host: String?,
    /* The agent's level; null when the server sent none. */
    val level: AgentLevel?,
    /* A warning about the level, or null when there is nothing to say. */
    val levelWarning: String?,
    /* Whether the agent is paused here. */
    val pausedHere: Boolean,
    /* The agent's avatar, if it has one. */
    val face: String?
) {
    init {
        // The fallback name in of() keeps an absent name from failing this check.
        pre(id.isNotEmpty() && name.isNotEmpty()) { "an agent has an id and a name" }
        // Null means there is no warning. An empty warning is refused.
        pre(levelWarning == null || levelWarning.isNotEmpty()) { "a warning says something" }
    }

    /* The place's own chief. */
    public val isChief: Boolean get() = kind == "assistant"

    /* The face this computer opens by default (see DeviceChief). */
    public val deviceChief: Boolean get() = DeviceChief.isOne(kind, wake)

    /* A system agent of the computer (see PlaceSystemAgent). */
    public val systemAgent: Boolean get() = PlaceSystemAgent.isOne(kind, wake)

    /* A row that is its person's primary identity: a chief, a standing agent,
     * the computer's own Chief or a system agent. */
    public val primaryIdentity: Boolean
        get() = isChief || kind == "standing" || deviceChief || systemAgent

    /* The line that names a computer agent's place (see
     * PlaceSystemAgent.placeLine). */
    public val placeLine: String?
        get() = PlaceSystemAgent.placeLine(kind, wake, name, computer, system, host)

    public companion object {
        // Returns null when agentId or a readable owner is missing. Other absent fields fall back
        // instead of rejecting the row.
        public fun of(value: JsonElement): SpaceAgent? {
            val id = ChatJson.text(value["agentId"])
                ?: return null
            val owner = SpacePersonRef.of(value["owner"])
                ?: return null
            // Reach entries that do not parse are dropped. A missing array gives no reach.
            val reach = (value["reach"].array ?: emptyList()).mapNotNull { SpaceReach.of(it) }
            // Unlike yours and pausedHere, acceptsMessages stays null when the flag is absent, so
            // callers can tell unknown from no.
            return SpaceAgent(
                id = id,
                name = ChatJson.text(value["name"]) ?: "An agent",
                kind = ChatJson.text(value["kind"]),
                owner = owner,
                yours = value["yours"].bool == true,
                acceptsMessages = value["acceptsMessages"].bool,
                reach = reach,
                guestAgentId = ChatJson.text(value["guestAgentId"]),
                lastReadAt = ChatJson.date(value["lastReadAt"]),
                readsWhen = ChatJson.text(value["readsWhen"]),
                wake = DeviceChief.wake(value),
                computer = DeviceChief.computer(value),
                system = PlaceSystemAgent.system(value),
                host = PlaceSystemAgent.host(value),
                level = AgentLevel.of(value),
                // The warning is cut to 400 characters.
                levelWarning = ChatJson.text(value["levelWarning"])?.take(400),
                pausedHere = value["pausedHere"].bool == true,
                face = agentFaceOf(value["face"])
            )
        }
    }
}
