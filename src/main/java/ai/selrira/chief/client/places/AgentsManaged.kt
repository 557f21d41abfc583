package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * An empty owner list fails the same way as an unparsable reply.
 */
suspend fun AgentsPlaceApi.owners(): AgentOwners = AgentOwners.of(tools.call("chief_status"))
    ?.takeIf { it.owners.isNotEmpty() }
    ?: throw ChiefError.unreadable("chief_status")

/** POSTCONDITION: the cap list carries each cap once. */
suspend fun AgentsPlaceApi.candidateCaps(org: String?): List<CandidateCap> {
    pre(org == null || org.length in 1..64) { "an org by its id" }
    // With no org, the base client is used.
    val client: ToolClient = org?.let { tools.inOrg(it) } ?: tools
    val raw = client.call("chief_caps")
    val seen = mutableListOf<String>()
    val caps = mutableListOf<CandidateCap>()
    for (each in raw["caps"].array.orEmpty()) {
        val cap = CandidateCap.of(each) ?: continue
        // The first card for a capId wins, keeping list order. Entries that fail to parse are
        // skipped.
        if (cap.capId !in seen) {
            seen.add(cap.capId)
            caps.add(cap)
        }
    }
    check(ContractKind.POSTCONDITION, caps.map { it.capId }.toSet().size == caps.size) { "each cap once" }
    return caps
}

suspend fun AgentsPlaceApi.setup(change: ManagedSetupChange): ManagedAnswer {
    val answer = ManagedAnswer.of(tools.call("chief_agent_setup", change.json()))
        ?: throw ChiefError.unreadable("chief_agent_setup")
    // "@Foo" becomes "foo", so the answer must name the same agent whether the caller passed a
    // slug with or without "@", in any case.
    val slug = change.agent.lowercase().removePrefix("@")
    // The answer counts if either its slug or its id matches; any other agent named back is
    // treated as unreadable rather than returned.
    if (answer.slug?.lowercase() != slug && answer.id?.lowercase() != slug) {
        throw ChiefError.unreadable("chief_agent_setup")
    }
    return answer
}

/**
 * The agent's state heads, each name once, leaving out a retired empty
 * knowledge.md.
 */
val AgentDetail.memoryHeads: List<AgentMemoryHead>
    get() {
        val seen = mutableSetOf<String>()
        // Names are deduplicated before retired empties are dropped, so the first copy of a name
        // wins, and a retired empty knowledge.md also removes its later duplicates.
        val heads = agent["state"]["heads"].array.orEmpty()
            .mapNotNull(AgentMemoryHead::of).filter { seen.add(it.name) }
            .filterNot(AgentMemoryHead::isRetiredEmpty)
        check(ContractKind.POSTCONDITION, heads.map { it.name }.toSet().size == heads.size &&
            heads.none(AgentMemoryHead::isRetiredEmpty)) {
            "each state once, no emptied knowledge.md"
        }
        return heads
    }

/**
 * One state file's words, read together with the state's version so that a
 * following correction can name the version it was made over.
 */
suspend fun AgentsPlaceApi.memory(ref: String, name: String): AgentMemoryRead {
    pre(AgentsPlaceApi.isRef(ref)) { "an agent is named by its id or @slug" }
    pre(name.matches(Regex("^[a-z][a-z0-9_.-]{0,80}$"))) { "a state's name" }
    return AgentMemoryRead.of(tools.call("chief_agent_state",
        ChiefJson.objectOf("agent" to ref, "name" to name)), name)
}

/**
 * Corrects one state's words. Every correction names the version it was made
 * over (read it via [memory]).
 */
suspend fun AgentsPlaceApi.correctMemory(
    ref: String,
    name: String,
    text: String,
    expectedRevision: Int,
): AgentMemoryRead {
    pre(AgentsPlaceApi.isRef(ref)) { "an agent is named by its id or @slug" }
    pre(name.matches(Regex("^[a-z][a-z0-9_.-]{0,80}$"))) { "a state's name" }
    // The limit is in UTF-8 bytes, not characters, so 500,000 two-byte characters already reach
    // 1,000,000. A revision of 0 is accepted.
    pre(text.isNotEmpty() && text.toByteArray().size <= 1_000_000 && expectedRevision >= 0) {
        "a correction over the version read"
    }
    return AgentMemoryRead.of(tools.call("chief_agent_state", ChiefJson.objectOf(
        "agent" to ref, "name" to name, "text" to text,
        "expectedRevision" to expectedRevision,
    )), name)
}

/** A typed accessor over the managed value, falling back to the agent's own. */
val AgentDetail.managed: ManagedState?
    get() = ManagedState.of(managedValue ?: agent["managed"])

/** The cap cards, from the caps value or else the agent's own caps. */
val AgentDetail.capCards: List<AgentCapCard>
    get() = AgentCapCard.list(capsValue ?: agent["caps"])
