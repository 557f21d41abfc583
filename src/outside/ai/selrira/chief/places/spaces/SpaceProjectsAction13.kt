/*
 * Bundles a SpaceProjectSourcePage with a scope, the chat model, one string and fifteen
 * MutableState holders, and runs spaceProjectsAction13 with exactly these values each time the
 * object is invoked.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The properties are read-only and set once, so text and page stay as they were at construction,
 * and only the contents of the state holders can change between invocations.
 */
class SpaceProjectsAction13(
    val scope: CoroutineScope,
    val page: SpaceProjectSourcePage,
    val state: MutableState<Boolean?>,
    val model: ChatModel,
    val text: String,
    val state1: MutableState<String?>,
    val state2: MutableState<String?>,
    val state3: MutableState<Boolean>,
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
    override operator fun invoke() = spaceProjectsAction13(
        scope,
        page,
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
