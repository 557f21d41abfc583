package ai.selrira.chief.places.chat

/** Loads the spaces panel's management read model. */
internal suspend fun ChatModel.readSpacesManagement() {
    spaces.readManagement()
}
