package ai.selrira.chief.places.chat

/** Archives a discussion in a space. */
internal suspend fun archiveDiscussionAction(model: ChatModel, space: String, discussion: String, title: String) {
    // Every argument goes through to archiveDiscussion unchanged.
    archiveDiscussion(model, space, discussion, title)
}
