package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * The query as it stands once a keystroke settles, run with the search's default third argument.
 */
internal suspend fun debouncedChatSearch(search: ChatMessageSearch, chat: ChatModel, query: MutableState<String>) {
    // Waits 300 ms before reading query.value, so the search uses the text current after the wait.
    delay(300)
    search.run(chat, query.value)
}
