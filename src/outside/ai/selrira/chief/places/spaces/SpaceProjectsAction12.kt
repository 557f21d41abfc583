/*
 * Captures a coroutine scope, one SpaceProjectCodeEntry, two strings, the chat model and fifteen
 * MutableState holders, then hands them all to spaceProjectsAction12 when invoked with no
 * arguments.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The state fields hold references to the caller's MutableState objects, not their values, so
 * whatever the forwarded call writes through them is seen by every reader of those same objects.
 */
class SpaceProjectsAction12(
    val scope: CoroutineScope,
    val entry: SpaceProjectCodeEntry,
    val text: String,
    val state: MutableState<Boolean?>,
    val model: ChatModel,
    val otherText: String,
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
    /**
     * Order matches the constructor.
     */
    override operator fun invoke() = spaceProjectsAction12(
        scope,
        entry,
        text,
        state,
        model,
        otherText,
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
