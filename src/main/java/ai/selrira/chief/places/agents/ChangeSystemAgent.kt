package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgentChoice
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.agentSystems

/** Change one system's agent, then return the words to show. */
suspend fun changeSystemAgent(api: ChiefApi, key: SystemKey, choice: SystemAgentChoice, words: String): String {
    // Sends a one-item list; the words return only if choose succeeds.
    api.agentSystems.choose(key.keyId, listOf(choice))
    return words
}
