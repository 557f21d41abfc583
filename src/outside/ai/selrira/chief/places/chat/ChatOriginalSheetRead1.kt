package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReference
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that loads the original record for [reference] into the sheet's state. */
class ChatOriginalSheetRead1(
    val reference: ThreadReference,
    val chat: ChatModel,
    val loading: MutableState<*>,
    val failure: MutableState<*>,
    val pages: MutableState<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the read completes; loading, failure and pages must stay in this order to
        // match the read's parameters.
        chatOriginalSheetRead(reference, chat, loading, failure, pages)
    }
}
