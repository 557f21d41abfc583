package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgentChoice
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.agentSystems

/** Submits [choices] for [target]'s key and tallies how many agents of the returned
 *  system joined. Returns that system plus the notice text to show. */
suspend fun summarizeJoin(api: ChiefApi, target: SystemKey, choices: List<SystemAgentChoice>): Pair<SystemKey, String> {
    val places = api.agentSystems
    // The tally and notice use the returned system, not target.
    val system = places.choose(target.keyId, choices)
    val joined = system.agents.count { it.joined }
    // Zero joins names the system; otherwise the count is pluralised: 1 gives "1 agent", 3 gives
    // "3 agents".
    val notice = if (joined == 0) "No agent joined, so ${system.name} stays off."
        else "$joined agent${if (joined == 1) "" else "s"} joined Chief as yours."
    return system to notice
}
