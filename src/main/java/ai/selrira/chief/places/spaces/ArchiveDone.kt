package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Archive or restore one of the space's discussions; returns the engine's
 * answer.
 */
internal suspend fun archiveDone(api: SpacesApi, space: String, discussion: String, archived: Boolean) =
    api.archiveDiscussion(space, discussion, archived)
