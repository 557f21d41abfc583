/*
 * Binds the find-bar state into a no-argument callback that forwards every captured field to
 * onSearchNext on each call. The callee sees the current values of query, listOpen and at, but the
 * other fields stay as they were when the instance was built.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** [onSearchNext] bound to its captured find-bar state. */
internal class ChatSearchLambda16(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val search: ChatMessageSearch,
    private val chat: ChatModel,
    private val effectiveDiscussion: String,
    private val account: Int,
    private val revision: Int,
    private val online: Boolean,
    private val thread: ChatThread,
    private val incarnation: String,
    private val listOpen: MutableState<Boolean>,
    private val at: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Here query comes before search and listOpen follows incarnation, unlike the order in
        // ChatSearchLambda0.
        onSearchNext(
            scope,
            query,
            search,
            chat,
            effectiveDiscussion,
            account,
            revision,
            online,
            thread,
            incarnation,
            listOpen,
            at,
        )
    }
}
