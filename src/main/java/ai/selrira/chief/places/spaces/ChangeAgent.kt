package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Add or remove [agent] in the space on behalf of [owner].
 * Returns the line to report.
 */
suspend fun changeAgent(api: SpacesApi, space: String, agent: String, add: Boolean, owner: String): String {
    // The report wording depends only on add, not on the engine's reply.
    api.changeAgent(space, agent, add, owner)
    return if (add) "Agent added to this Space." else "Agent removed from this Space."
}
