package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReference
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that loads the original record for [reference] into the sheet's state. */
class ChatOriginalSheetRead2(
    val reference: ThreadReference,
    val chat: ChatModel,
    val loading: MutableState<*>,
    val failure: MutableState<*>,
    val pages: MutableState<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Same read as ChatOriginalSheetRead1; the caller's coroutine waits here, and the three
        // states keep their positional order.
        chatOriginalSheetRead(reference, chat, loading, failure, pages)
    }
}
