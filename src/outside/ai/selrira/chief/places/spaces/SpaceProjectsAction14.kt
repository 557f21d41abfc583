/*
 * Turns spaceProjectsAction14 into a callable object that stores its scope, chat model, text and
 * fifteen MutableState holders, one of them carrying a Throwable, and reuses them on each invoke.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Equality is by identity, because this is not a data class.
 */
class SpaceProjectsAction14(
    val scope: CoroutineScope,
    val state: MutableState<Boolean?>,
    val state1: MutableState<Throwable?>,
    val model: ChatModel,
    val text: String,
    val state2: MutableState<String?>,
    val state3: MutableState<String?>,
    val state4: MutableState<Boolean>,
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
     * Arguments are forwarded in declaration order, and the override compiles only if
     * spaceProjectsAction14 returns Unit or Nothing.
     */
    override operator fun invoke() = spaceProjectsAction14(
        scope,
        state,
        state1,
        model,
        text,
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
