/*
 * Callback that stores each space it receives into the shared discussingIn state.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

class DiscussingInSelector(
    val discussingIn: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(space: String) {
        discussingIn.value = space
    }
}
