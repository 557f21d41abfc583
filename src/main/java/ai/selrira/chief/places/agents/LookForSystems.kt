package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.agentSystems

/** Looks for the agent systems again (a forced read) and returns the checked
 * answer as both halves of the pair. */
internal suspend fun lookForSystems(api: ChiefApi): Pair<String, String> {
    val read = AgentSystemWords.checked(api.agentSystems.read(true).looked)
    // Both halves hold the same checked text; neither carries the raw looked value.
    return read to read
}
