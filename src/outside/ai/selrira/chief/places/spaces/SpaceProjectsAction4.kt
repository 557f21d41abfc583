/*
 * Captures the chat model, a scope, one string and fifteen MutableState holders, among them
 * nullable code-entry list, Int, source-page and Throwable states, and runs spaceProjectsAction4
 * with them on each invoke.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are shared references, so the caller and the forwarded function see the same
 * objects, and a value written during the call persists after it returns.
 */
class SpaceProjectsAction4(
    val scope: CoroutineScope,
    val state: MutableState<Boolean?>,
    val model: ChatModel,
    val text: String,
    val state1: MutableState<String?>,
    val state2: MutableState<Boolean?>,
    val state3: MutableState<List<SpaceProjectCodeEntry>?>,
    val state4: MutableState<Int?>,
    val state5: MutableState<SpaceProjectSourcePage?>,
    val state6: MutableState<Throwable?>,
    val state7: MutableState<String?>,
    val state8: MutableState<String?>,
    val state9: MutableState<String?>,
    val state10: MutableState<Boolean>,
    val state11: MutableState<Boolean>,
    val state12: MutableState<Boolean>,
    val state13: MutableState<Boolean>,
    val state14: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Arguments go in declaration order.
     */
    override operator fun invoke() = spaceProjectsAction4(
        scope,
        state,
        model,
        text,
        state1,
        state2,
        state3,
        state4,
        state5,
        state6,
        state7,
        state8,
        state9,
        state10,
        state11,
        state12,
        state13,
        state14,
    )
}
