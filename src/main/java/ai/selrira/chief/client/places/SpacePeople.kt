package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

// Who is in a space: its people, its agents, and what waits on them. `you`
// marks the caller's own seat among the people.
data class SpacePeople(
    val spaceId: String,
    val name: String,
    val audience: String,
    val people: List<SpacePerson>,
    val agents: List<SpaceAgent>,
    val caps: List<SpaceReach>,
    val bring: List<ChatBringable>,
    val bringIn: SpaceBringIn?,
    val unapplied: SecurityUnapplied?,
    // The whole-space pause of every agent.
    val agentsPaused: Boolean,
    // Only a pause has a time.
    val agentsPausedAt: Instant?,
    // The named sessions of this space, each context once.
    val sessions: List<SpaceNamedSession>,
    // The capability asks waiting here.
    val capAsks: SpaceCapAsks?,
    // At most four recent rows.
    val recent: List<SpaceRecent>?,
    // True when this is a one-on-one room.
    val oneOnOne: Boolean
) {
    init {
        pre(spaceId.isNotEmpty() && name.isNotEmpty()) { "a space by id and name" }
        pre(agentsPaused || agentsPausedAt == null) { "only a pause has a time" }
        pre(audience.isNotEmpty()) { "the composer says who sees a message" }
        pre(people.map { it.id }.toSet().size == people.size) { "each person once" }
        pre(agents.map { it.id.lowercase() }.toSet().size == agents.size) { "each agent once" }
        pre(recent == null || recent.size <= 4) { "at most four recent rows" }
    }

    // Agent ids match without regard to case.
    fun agent(id: String): SpaceAgent? = agents.firstOrNull { it.id.lowercase() == id.lowercase() }

    /**
     * Null when the caller holds no seat here; with several marked, the first counts.
     */
    val me: SpacePerson? get() = people.firstOrNull { it.you }

    // Every person here, plus each agent that counts as its own party.
    val primaryParticipantCount: Int get() = people.size + primaryAgentCount

    // An agent counts as its own party when it is a primary identity or a guest agent.
    val primaryAgentCount: Int get() = agents.count { it.primaryIdentity || it.guestAgentId != null }

    companion object {
        // spaceId is the fallback when the answer carries none.
        fun of(answer: JsonElement, spaceId: String): SpacePeople {
            val json = ChatJson
            // A missing or non-array people list fails the read, while unreadable entries are
            // dropped. Keeping the first of each id satisfies the each-person-once rule in init.
            val people = answer["people"].array?.mapNotNull(SpacePerson::of)?.distinctBy(SpacePerson::id)
                ?: throw ChiefError.unreadable("chief_space_people")
            // Deduping on the lowercased id matches the case-blind rule in init and in agent(); a
            // missing list reads as empty.
            val agents = answer["agents"].array?.mapNotNull(SpaceAgent::of)
                ?.distinctBy { it.id.lowercase() } ?: emptyList()
            val caps = answer["caps"].array?.mapNotNull(SpaceReach::of) ?: emptyList()
            // One offer per agent; the first wins.
            val bring = answer["bring"].array?.mapNotNull(ChatBringable::of)
                ?.distinctBy(ChatBringable::agent) ?: emptyList()
            // Absent or non-true reads as not paused, so the pause time below stays null, as init
            // requires.
            val paused = answer["agentsPaused"].bool == true
            // The fallbacks for id, name and audience keep the non-empty preconditions from
            // failing on an answer that lacks them. The sessions cap of 50 applies before
            // unreadable entries are dropped, so fewer may remain.
            return SpacePeople(
                spaceId = json.text(answer["spaceId"]) ?: spaceId,
                name = json.text(answer["name"]) ?: "this space",
                audience = json.text(answer["audience"])
                    ?: "Visible to everyone in ${json.text(answer["name"]) ?: "this space"}. Their agents take part under their owners' settings.",
                people = people,
                agents = agents,
                caps = caps,
                bring = bring,
                bringIn = SpaceBringIn.of(answer["bringIn"]),
                unapplied = SecurityUnapplied.of(answer["unapplied"]),
                agentsPaused = paused,
                // The time is read only when the space is paused.
                agentsPausedAt = if (paused) json.date(answer["agentsPausedAt"]) else null,
                sessions = answer["sessions"].array?.take(50)?.mapNotNull(SpaceNamedSession::of)
                    ?.distinctBy { it.contextId } ?: emptyList(),
                capAsks = SpaceCapAsks.of(answer["capAsks"]),
                recent = SpaceRecent.list(answer["recent"]),
                oneOnOne = answer["oneOnOne"].bool == true,
            )
        }
    }
}
