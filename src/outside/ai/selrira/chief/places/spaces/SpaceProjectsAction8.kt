/*
 * Keeps the seven arguments of spaceProjectsAction8, including two callbacks and two nullable
 * state holders, and calls that function with them on each invoke.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SpaceProjectsAction8(
    val model: ChatModel,
    val text: String,
    val scope: CoroutineScope,
    val state: MutableState<Throwable?>,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val secondState: MutableState<Boolean?>,
) : () -> Unit {
    /**
     * The callbacks are passed along without being called here.
     */
    override operator fun invoke() = spaceProjectsAction8(
        model,
        text,
        scope,
        state,
        onFirst,
        onSecond,
        secondState,
    )
}
