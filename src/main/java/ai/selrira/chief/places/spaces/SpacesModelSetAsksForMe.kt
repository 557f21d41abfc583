package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Turn asks-for-me on or off for one agent. */
suspend fun setAsksForMeMessage(
    api: SpacesApi,
    space: String,
    agent: String,
    on: Boolean,
): String {
    api.setAsksForMe(space, agent, on)
    // Gives back empty text whether turning it on or off.
    return ""
}
