/*
 * Binds the find-bar state into a keyboard-action callback. The constructor captures the state
 * once, and each call forwards it, with the action scope it receives, to onSearchKeyboardAction.
 * The state holders are shared references that the callee reads live, while the String, Int and
 * Boolean fields keep their built values, so changing those needs a new instance.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** [onSearchKeyboardAction] bound to its captured find-bar state. */
internal class ChatSearchLambda0(
    private val scope: CoroutineScope,
    private val search: ChatMessageSearch,
    private val chat: ChatModel,
    private val query: MutableState<String>,
    private val listOpen: MutableState<Boolean>,
    private val effectiveDiscussion: String,
    private val account: Int,
    private val revision: Int,
    private val online: Boolean,
    private val thread: ChatThread,
    private val incarnation: String,
    private val at: MutableIntState,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        // Arguments pass by position, and account/revision and effectiveDiscussion/incarnation
        // share types, so a swap would still compile.
        onSearchKeyboardAction(
            scope,
            search,
            chat,
            query,
            listOpen,
            effectiveDiscussion,
            account,
            revision,
            online,
            thread,
            incarnation,
            at,
            actionScope,
        )
    }
}
