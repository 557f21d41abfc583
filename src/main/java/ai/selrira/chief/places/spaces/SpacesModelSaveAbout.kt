package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Save the about note: only the note, the rest untouched. */
suspend fun saveAboutMessage(
    api: SpacesApi,
    space: String,
    about: String,
): String {
    // Trimmed first, so edge blanks never reach the saved note.
    api.update(space, about.trim(), null)
    return "Saved. Everyone's agents in the space read this."
}
