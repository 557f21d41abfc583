package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

/**
 * Search the open chat for the current query, passing true as the third argument.
 */
internal suspend fun runChatSearch(search: ChatMessageSearch, chat: ChatModel, query: MutableState<String>) =
    search.run(chat, query.value, true)
