/*
 * Models one entry a person can pick to talk to. `of` reads it from JSON and returns null for an
 * unusable entry, while `init` throws through `pre` when a rule is broken. `of` cuts each text to
 * a length cap, builds session facts from a "session:" reference, and fills `startsWork` and
 * `pickComputer` with defaults when the JSON leaves them out, so what it builds meets the rules in
 * `init`.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A choice of who to talk to: the person's Chief, an agent by its id, or a session. */
data class SpaceAgentChoice(
    val agent: String,
    val agentId: String?,
    val name: String,
    val kind: String,
    val wake: String?,
    val computer: String?,
    val here: Boolean,
    val level: AgentLevel?,
    val offers: List<SpaceLevelOffer>,
    val group: String?,
    val session: SpaceSessionFacts?,
    val warning: String?,
    val startsWork: Boolean,
    val pickComputer: Boolean,
    val harness: String?,
    val folders: List<String>?,
    val system: SpaceSystemLevel?,
) {
    init {
        // Accepted forms are the literal "chief", a bare UUID, or "session:" followed by a UUID.
        pre(agent == "chief" || ChatApi.isUuid(agent) || isSessionRef(agent)) { "the person's Chief, an agent by its id, or a session" }
        pre(!pickComputer || startsWork) { "a picker only where work starts" }
        pre((session != null) == isSessionRef(agent)) { "a session's facts exactly for a session" }
        pre(name.isNotEmpty()) { "a named agent" }
        pre(offers.map { it.level }.toSet().size == offers.size) { "each level offered once" }
    }

    val isChief: Boolean get() = agent == "chief"
    val plain: Boolean get() = !startsWork

    /**
     * Because `init` keeps each level once, at most one offer can match.
     */
    fun offer(level: String): SpaceLevelOffer? = offers.firstOrNull { it.level == level }

    companion object {
        fun of(value: JsonElement): SpaceAgentChoice? {
            val agent = ChatJson.text(value.get("agent")) ?: return null
            // An unknown agent form gives null here rather than letting `init` throw.
            if (agent != "chief" && !ChatApi.isUuid(agent) && !isSessionRef(agent)) return null
            val sessionValue = value.get("session")
            // For "session:ABC…", contextId is the lowercased part after the prefix, and `named`
            // is true only for an explicit JSON true. The harness label falls back to "A session"
            // when it is missing or empty after cutting to 60 characters.
            val session = if (isSessionRef(agent)) {
                SpaceSessionFacts(
                    contextId = agent.removePrefix("session:").lowercase(),
                    named = sessionValue.get("named").bool == true,
                    harness = ChatJson.text(sessionValue.get("harness"))?.take(60)?.ifEmpty { null } ?: "A session",
                    folder = ChatJson.text(sessionValue.get("folder"))?.take(200),
                )
            } else null
            // A missing or empty name drops the whole choice, which keeps `init`'s non-empty rule
            // from throwing.
            val name = ChatJson.text(value.get("name"))?.take(120)?.ifEmpty { null } ?: return null
            // Only an explicit true counts, and `level` is read only when this is true.
            val here = value.get("here").bool == true
            // At most ten offers read, each level kept once, in the order of the known levels
            val offering = value.get("offers").array.orEmpty()
                .take(10).mapNotNull { SpaceLevelOffer.of(it) }
                .distinctBy { it.level }
                .sortedBy { SpaceLevelOffer.LEVELS.indexOf(it.level) }
            val wake = ChatJson.text(value.get("wake"))?.take(40)
            // Sessions never start work. For other agents an explicit flag wins; otherwise a UUID
            // agent with wake "device_chief" gives true.
            val startsWork = if (!isSessionRef(agent)) (value.get("startsWork").bool ?: (agent == "chief" || wake == "device_chief")) else false
            // `pickComputer` stays false unless work starts and defaults to true only for "chief".
            // `harness` keeps only "codex" or "claude", and `folders` keeps at most 100 entries
            // that start with "/" and are no longer than 1000 characters.
            return SpaceAgentChoice(
                agent = agent,
                agentId = ChatJson.text(value.get("agentId")),
                name = name,
                kind = ChatJson.text(value.get("kind"))?.take(40).orEmpty(),
                wake = wake,
                computer = ChatJson.text(value.get("computer"))?.take(120),
                here = here,
                level = if (here) AgentLevel.of(value) else null,
                offers = offering,
                group = ChatJson.text(value.get("group"))?.take(120),
                session = session,
                warning = ChatJson.text(value.get("warning"))?.take(400),
                startsWork = startsWork,
                pickComputer = if (startsWork) (value.get("pickComputer").bool ?: (agent == "chief")) else false,
                harness = ChatJson.text(value.get("harness"))?.takeIf { it == "codex" || it == "claude" },
                folders = value.get("folders").array?.take(100)?.mapNotNull { item ->
                    ChatJson.text(item)?.takeIf { it.startsWith("/") && it.length <= 1000 }
                },
                system = SpaceSystemLevel.of(value.get("system")),
            )
        }

        /**
         * Both the prefix and a UUID after it are needed, so "session:" alone is rejected.
         */
        fun isSessionRef(agent: String): Boolean = agent.startsWith("session:") && ChatApi.isUuid(agent.removePrefix("session:"))
    }
}
