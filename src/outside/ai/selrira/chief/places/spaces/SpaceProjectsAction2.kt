/*
 * Binds a JsonElement, a scope, the chat model, one string and fifteen MutableState holders to
 * spaceProjectsAction2, so the call can be triggered later with no arguments.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * The JsonElement and text are fixed when the object is built, so running the action on a
 * different element or string needs a new instance.
 */
class SpaceProjectsAction2(
    val scope: CoroutineScope,
    val element: JsonElement,
    val model: ChatModel,
    val text: String,
    val state: MutableState<Boolean?>,
    val state1: MutableState<String?>,
    val state2: MutableState<Boolean?>,
    val state3: MutableState<Throwable?>,
    val state4: MutableState<String?>,
    val state5: MutableState<String?>,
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
     * Forwarded in declared order.
     */
    override operator fun invoke() = spaceProjectsAction2(
        scope,
        element,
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
