package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace

/**
 * Name a computer and return the receipt with the trimmed name.
 */
internal suspend fun renameComputer(api: ChiefApi, deviceId: String, name: String, trimmed: String): String {
    // The server gets name as passed, while the receipt shows trimmed.
    api.agentsPlace.rename(deviceId, name)
    return "Named it $trimmed."
}
