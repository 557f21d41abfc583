package ai.selrira.chief.places.chat


/**
 * Saves the title typed in the name dialog as the name of the thread at [root] in [space].
 */
internal suspend fun nameChatRoot(chat: ChatModel, space: String, root: String, title: String) {
    // The title is saved as typed, without trimming.
    chat.spaces.nameThread(space, root, title)
}
