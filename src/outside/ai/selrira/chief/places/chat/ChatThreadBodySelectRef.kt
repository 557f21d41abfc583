/*
 * Selection callback that stores the given thread reference in the shared state, replacing any
 * earlier selection.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReference
import androidx.compose.runtime.MutableState

internal class ChatThreadBodySelectRef(
    private val state: MutableState<ThreadReference?>
) : Function1<ThreadReference, Unit> {
    public override fun invoke(p1: ThreadReference) {
        state.value = p1
    }
}
