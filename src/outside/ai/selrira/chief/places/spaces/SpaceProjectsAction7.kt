/*
 * Stores the text, scope, UriHandler, chat model and a Boolean state holder, and invokes
 * spaceProjectsAction7 with them whenever this object is called as a no-argument function.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope

class SpaceProjectsAction7(
    val text: String,
    val scope: CoroutineScope,
    val uriHandler: UriHandler,
    val model: ChatModel,
    val state: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() = spaceProjectsAction7(
        text,
        scope,
        uriHandler,
        model,
        state,
    )
}
