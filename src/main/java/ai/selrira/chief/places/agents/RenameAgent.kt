package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.renameConnection

/**
 * Rename an AI connection and return the receipt.
 */
internal suspend fun renameAgent(api: ChiefApi, agentId: String, typed: String): String {
    api.agentsPlace.renameConnection(agentId, typed)
    // The receipt echoes typed exactly as passed, with no trimming here.
    return "Named it $typed."
}
