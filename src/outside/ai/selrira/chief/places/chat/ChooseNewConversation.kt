package ai.selrira.chief.places.chat

/**
 * Begin a new chat.
 */
suspend fun chooseNewConversation(chat: ChatModel) {
    // Only the model changes here; nothing is asked or opened.
    chat.newConversation()
}
