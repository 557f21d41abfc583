package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.renameConnection

/** A sub-agent named right: one call renaming it. */
public suspend fun renameSystemAgentReply(api: ChiefApi, id: String, typed: String): String {
    // Sub-agents go through the same renameConnection call as connections, keyed by id.
    api.agentsPlace.renameConnection(id, typed)
    return "Renamed."
}
