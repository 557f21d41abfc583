package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Take the agent out of a space. */
suspend fun takeOutNotice(api: SpacesApi, agent: String, space: String): String {
    // The space goes as a one-element list. The notice is always empty.
    api.agentSpaces(agent, listOf(space))
    return ""
}
