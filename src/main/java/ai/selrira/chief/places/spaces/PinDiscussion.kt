/*
 * Sends the model the opposite of the snapshot's pinned flag, so a pinned discussion is unpinned
 * and an unpinned one is pinned.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDiscussion

/**
 * Toggle a discussion's pin.
 */
internal suspend fun pinDiscussion(
    model: SpacesModel,
    ref: SpaceDiscussionRef,
    current: SpaceDiscussion,
) {
    model.pin(ref.space, ref.discussion, !current.pinned)
}
