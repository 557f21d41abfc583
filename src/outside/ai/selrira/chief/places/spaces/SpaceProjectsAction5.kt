/*
 * Packs a scope, the chat model, one string and fifteen MutableState holders, including a nullable
 * Throwable holder, into a function object that calls spaceProjectsAction5 with them when invoked.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is computed here, and each invocation repeats the call with the values stored at
 * construction.
 */
class SpaceProjectsAction5(
    val scope: CoroutineScope,
    val model: ChatModel,
    val text: String,
    val state: MutableState<Boolean?>,
    val state1: MutableState<Throwable?>,
    val state2: MutableState<String?>,
    val state3: MutableState<String?>,
    val state4: MutableState<String?>,
    val state5: MutableState<Boolean>,
    val state6: MutableState<Boolean>,
    val state7: MutableState<Boolean>,
    val state8: MutableState<Boolean>,
    val state9: MutableState<Boolean>,
    val state10: MutableState<Boolean>,
    val state11: MutableState<Boolean>,
    val state12: MutableState<Boolean>,
    val state13: MutableState<Boolean>,
    val state14: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Parameters are passed in the order declared above.
     */
    override operator fun invoke() = spaceProjectsAction5(
        scope,
        model,
        text,
        state,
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
