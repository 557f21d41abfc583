package ai.selrira.chief.places.chat

/** Refreshes the chat directory. */
suspend fun refreshDirectoryStatus(chat: ChatModel) { chat.refresh() }
