/*
 * Adds a server for an agent system and pairs the returned outcome with words chosen by its kind:
 * Added names the reached server from its key, while Approval uses the system's display name.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.agentSystems
import ai.selrira.chief.client.places.ServerAdd

/** Add a server of the given agent system, with words for either outcome. */
suspend fun addSystemServer(api: ChiefApi, system: String, url: String, apiKey: String, agent: String): Pair<ServerAdd, String> {
    val added = api.agentSystems.addServer(system, url, apiKey, agent)
    // As an expression, this when must cover every ServerAdd case to compile, so any new case
    // needs its own words here.
    val words = when (added) {
        is ServerAdd.Added -> "Chief reached ${added.key.name}. Choose which of its agents join."
        is ServerAdd.Approval -> "${AgentSystemWords.name(system)} asks you to approve Chief."
    }
    return added to words
}
