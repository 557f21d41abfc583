/*
 * Adapts ChatSearchSheet.onQueryChanged to a one-argument String callback. It passes the captured
 * scope, state holders, search and chat along with each new text q.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** [ChatSearchSheet.onQueryChanged] bound to one search-sheet instance. */
internal class ChatSearchSheetLambda1(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val listOpen: MutableState<Boolean>,
    private val search: ChatMessageSearch,
    private val chat: ChatModel,
) : (String) -> Unit {
    override fun invoke(q: String) {
        ChatSearchSheet.onQueryChanged(scope, query, listOpen, search, chat, q)
    }
}
