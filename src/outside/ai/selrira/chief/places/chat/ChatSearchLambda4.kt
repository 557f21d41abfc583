/*
 * Binds one search hit and its index into a no-argument callback, so each result-list entry gets
 * its own instance. Calling it passes both, with the shared cursor, list flag and scope, to
 * onSearchHitSelected.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatSearchHit
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** [onSearchHitSelected] bound to one search hit. */
internal class ChatSearchLambda4(
    private val index: Int,
    private val scope: CoroutineScope,
    private val at: MutableIntState,
    private val listOpen: MutableState<Boolean>,
    private val hit: ChatSearchHit,
    private val thread: ChatThread,
    private val chat: ChatModel,
) : () -> Unit {
    override fun invoke() {
        onSearchHitSelected(index, scope, at, listOpen, hit, thread, chat)
    }
}
