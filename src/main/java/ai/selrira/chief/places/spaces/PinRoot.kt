package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Pin or unpin the root discussion [discussion] in the space.
 */
internal suspend fun pinRoot(
    api: SpacesApi,
    space: String,
    discussion: String,
    pinned: Boolean,
) {
    // One call both ways; pinned decides whether it pins or unpins.
    api.pinDiscussion(space, discussion, pinned)
}
