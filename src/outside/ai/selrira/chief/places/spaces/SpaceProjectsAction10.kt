/*
 * Packages seven arguments into an object that acts as a no-argument function, so
 * spaceProjectsAction10 can be run later with exactly the values captured here.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SpaceProjectsAction10(
    val model: ChatModel,
    val text: String,
    val scope: CoroutineScope,
    val state: MutableState<List<SpaceProjectCodeEntry>?>,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val secondState: MutableState<Int?>,
) : () -> Unit {
    /**
     * Forwards every property in declaration order, and the two callbacks are handed on without
     * being called here.
     */
    override operator fun invoke() = spaceProjectsAction10(
        model,
        text,
        scope,
        state,
        onFirst,
        onSecond,
        secondState,
    )
}
