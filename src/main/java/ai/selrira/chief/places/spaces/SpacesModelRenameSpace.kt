package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Rename: only the name, the rest untouched. */
suspend fun renameSpaceMessage(
    api: SpacesApi,
    space: String,
    words: String,
): String {
    // The two nulls leave about and tags as they are.
    api.update(space, null, null, name = words)
    return "Renamed. Everyone in the space sees its new name."
}
