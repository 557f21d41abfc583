/*
 * Holds the six arguments of spaceProjectsAction11, including a UriHandler, and runs that function
 * with them whenever the object is invoked as a plain function.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope

class SpaceProjectsAction11(
    val text: String,
    val state: MutableState<Throwable?>,
    val scope: CoroutineScope,
    val uriHandler: UriHandler,
    val model: ChatModel,
    val secondState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Arguments pass through in the order they are declared.
     */
    override operator fun invoke() = spaceProjectsAction11(
        text,
        state,
        scope,
        uriHandler,
        model,
        secondState,
    )
}
