package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Save your own tags for the space: only yours, the rest untouched. */
suspend fun saveYourTagsMessage(
    api: SpacesApi,
    space: String,
    tags: List<String>,
): String {
    // Null about leaves the note alone, and the list goes as given.
    api.update(space, null, tags)
    return "Your tags saved. Only you see them."
}
