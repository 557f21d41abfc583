package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One place's agent settings, read from the brain: the agents that work here, the sandboxes they
 *  run in, who can ask them, and what phones and computers they may use.
 *
 *  @property spaceId the place these settings belong to.
 *  @property name the place's own name, for the heading.
 *  @property steps the three beats in order: which agent, what they may ask it, and where/how long.
 *  @property agents every agent available here.
 *  @property computers the phones and computers of the place itself.
 *  @property fullComputer the whole computer the web app runs on — not a phone.
 *  @property sandboxDefaults how much an agent starts with in each sandbox.
 *  @property people who can ask the agents here — by name, never ids.
 *  @property asksFirst by agent, the ones that ask before a risky step goes ahead.
 */
data class SpaceAgentLevels(
    val spaceId: String,
    val name: String,
    val steps: List<String>,
    val agents: List<SpaceAgentChoice>,
    val computers: List<SpaceLevelComputer>,
    val fullComputer: SpaceFullComputer?,
    val sandboxDefaults: SpaceSandboxLimits,
    val people: List<String>,
    val asksFirst: Map<String, Boolean>,
) {

    /**
     * Agent names are compared ignoring case, matching how agent() looks them up and how of()
     * drops repeats.
     */
    init {
        pre(spaceId.isNotEmpty() && name.isNotEmpty()) { "a space by id and name" }
        pre(steps.size == 3) { "three steps" }
        pre(agents.map { it.agent.lowercase() }.toSet().size == agents.size) { "each agent once" }
    }

    /** One agent's settings, found by name regardless of case. */
    fun agent(agent: String): SpaceAgentChoice? =
        agents.firstOrNull { it.agent.equals(agent, ignoreCase = true) }

    /** Whether the agent asks before a risky step goes ahead (false for an agent not in the list). */
    fun asksFirstFor(agent: String?): Boolean =
        if (agent == null) false else asksFirst[agent.lowercase()] == true

    companion object {
        /** The default beats, used when the brain did not send exactly three. */
        val STEPS = listOf("Which agent", "What can people here ask it to do?", "Where and how long")

        /** Read the settings from the brain's answer, dropping anything unreadable. */
        fun of(answer: JsonElement, spaceId: String): SpaceAgentLevels {
            // Without an agents list the whole answer is unreadable; every other field falls back
            // to empty or a default.
            val rawAgents = answer["agents"].array
                ?: throw ChiefError.unreadable("chief_space_agents")
            // Keep only the first agent per name and the first computer per id.
            val seenAgents = mutableSetOf<String>()
            val seenComputers = mutableSetOf<String>()
            // Only the first 100 entries are read; the set's add returns false on a repeat, so the
            // first agent per name wins.
            val agents = rawAgents.take(100).mapNotNull(SpaceAgentChoice::of)
                .filter { seenAgents.add(it.agent.lowercase()) }
            // Computers are optional: a missing list gives none, and repeats are dropped by exact
            // id.
            val computers = answer["computers"].array.orEmpty().take(100)
                .mapNotNull(SpaceLevelComputer::of).filter { seenComputers.add(it.id) }
            // Unreadable or empty entries among the first three are dropped, so any such entry
            // sends the whole list back to STEPS rather than mixing the two.
            val steps =
                answer["steps"].array.orEmpty().take(3)
                    .mapNotNull {
                        ChatJson.text(it)?.take(80)?.takeIf(String::isNotEmpty)
                    }
            // asksFirst keys are lowercased to match asksFirstFor; an agent whose asksFirst is not
            // a boolean gets no entry and reads as false.
            return SpaceAgentLevels(
                spaceId = spaceId,
                name = ChatJson.text(answer["name"])?.take(120)?.takeIf(String::isNotEmpty)
                    ?: "this space",
                steps = if (steps.size == 3) steps else STEPS,
                agents = agents,
                computers = computers,
                fullComputer = SpaceFullComputer.of(answer["fullComputer"]),
                sandboxDefaults = SpaceSandboxLimits.of(answer["sandboxDefaults"]),
                people = answer["people"].array.orEmpty().take(200)
                    .mapNotNull {
                        ChatJson.text(it)?.take(80)?.takeIf(String::isNotEmpty)
                    },
                asksFirst = rawAgents.take(100).filter { SpaceAgentChoice.of(it) != null }.mapNotNull { g ->
                    ChatJson.text(g["agent"])?.lowercase()?.let { key ->
                        key to g["asksFirst"].bool
                    }
                }.distinctBy { it.first }.mapNotNull { (key, v) -> v?.let { key to it } }.toMap(),
            )
        }
    }
}
