package ai.selrira.chief.places.chat

/** Apply a discussion's new name. */
private suspend fun RenameDiscussionRequest(model: ChatModel, space: String, discussion: String, given: String) {
    // Nothing here trims or checks the name; it is passed on exactly as typed.
    renameDiscussion(model, space, discussion, given)
}
