/*
 * Holds a Reading.Source, two strings, the chat model, a scope and fifteen MutableState holders,
 * covering nullable states for a SpaceProjectCodeEntry list, an Int, a SpaceProjectSourcePage and
 * a Throwable, and passes them to spaceProjectsAction3 when invoked.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Each property is read at invoke time, but because they are vals set once, repeated invocations
 * reuse the same source, strings and state objects.
 */
class SpaceProjectsAction3(
    val scope: CoroutineScope,
    val source: Reading.Source,
    val text: String,
    val state: MutableState<String?>,
    val model: ChatModel,
    val text1: String,
    val state1: MutableState<Boolean?>,
    val state2: MutableState<List<SpaceProjectCodeEntry>?>,
    val state3: MutableState<Int?>,
    val state4: MutableState<SpaceProjectSourcePage?>,
    val state5: MutableState<Boolean?>,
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
     * Order follows the constructor exactly.
     */
    override operator fun invoke() = spaceProjectsAction3(
        scope,
        source,
        text,
        state,
        model,
        text1,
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
