package ai.selrira.chief.places.chat

/** Refreshes the chat directory. */
suspend fun directoryReadRetry(chat: ChatModel) { chat.refresh() }
