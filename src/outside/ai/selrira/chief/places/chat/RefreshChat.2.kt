package ai.selrira.chief.places.chat

// Refreshes the chat model.
private suspend fun refreshChat(chat: ChatModel) = chat.refresh()
