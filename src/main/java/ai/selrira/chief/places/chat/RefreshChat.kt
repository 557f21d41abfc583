package ai.selrira.chief.places.chat

// Bring the chat up to date.
private suspend fun refreshChat(chat: ChatModel) {
    // Suspends the caller until refresh returns, so call it from a coroutine.
    chat.refresh()
}
