package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Handles a chosen id with the captured scope, model, callbacks and state.
class ChatListSelectHandler(
    val scope: CoroutineScope,
    val chat: ChatModel,
    val onSelect: Function1<*, *>,
    val onDone: Function0<*>,
    val state: MutableState<*>) : (NewWords.Id) -> Unit {

    /**
     * Only the id varies per call. Scope, model, callbacks and state stay those given at
     * construction.
     */
    override fun invoke(id: NewWords.Id) =
        chatListSelect(scope, chat, onSelect, onDone, state, id)
}
