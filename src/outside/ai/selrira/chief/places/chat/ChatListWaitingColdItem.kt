package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The "waiting cold" line of the list.
 */
internal class ChatListWaitingColdItem(
    private val chat: ChatModel,
) {
    /**
     * Holds no state of its own; everything comes from chat.
     */
    @Composable
    fun LazyItemScope.Content() = WaitingCold(chat)
}
