/*
 * Asks the space API to pause or resume one agent, then gives back an empty message.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Pause or resume one agent. */
suspend fun setAgentPausedMessage(
    api: SpacesApi,
    space: String,
    agent: String,
    paused: Boolean,
): String {
    api.setAgentPaused(space, agent, paused)
    return ""
}
