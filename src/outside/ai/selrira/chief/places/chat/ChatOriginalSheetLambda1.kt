package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReference
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for the original-record sheet: loads the original record for [reference]
 * again in [scope].
 */
class ChatOriginalSheetLambda1(
    val scope: CoroutineScope,
    val reference: ThreadReference,
    val model: ChatModel,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so each click starts its own load and repeated clicks can
        // overlap; the three states are passed in the read's order.
        scope.launch { chatOriginalSheetRead(reference, model, state, state1, state2) }
    }
}
