/*
 * Passes the ref's space and discussion, with the new title, to the model's rename.
 */
package ai.selrira.chief.places.spaces

/**
 * Rename a discussion.
 */
internal suspend fun renameDiscussion(
    spaces: SpacesModel,
    ref: SpaceDiscussionRef,
    title: String,
) {
    spaces.rename(ref.space, ref.discussion, title)
}
