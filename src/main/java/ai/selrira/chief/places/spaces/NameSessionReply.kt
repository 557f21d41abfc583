package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Name the session [contextId] and tell the user how to add it to the space.
 */
internal suspend fun nameSessionReply(api: SpacesApi, contextId: String, title: String): String {
    api.nameSession(contextId, title)
    // Only the reply trims the title; the title as given is what is sent.
    return "Named ${title.trim()}. Add it to this space below."
}
