package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The top-of-thread item, marked empty when the thread has no items and no bringIn handler.
 */
class ThreadTopItem(
    private val chat: ChatModel,
    private val thread: ChatThread,
    private val items: List<ChatThreadItem>,
    private val bringIn: ((String, ChatThreadItem.Bring) -> Unit)?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both conditions are needed, so a thread with a bringIn handler isn't marked empty even
        // with no items.
        ThreadTop(chat, thread, items.isEmpty() && bringIn == null)
    }
}
