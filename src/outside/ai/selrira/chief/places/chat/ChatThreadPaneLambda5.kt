/*
 * Holds every argument of one ChatThreadPane call, so the pane can be composed again later with
 * the same values and a new composer.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReference
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restarts ChatThreadPane with the arguments captured for recomposition.
internal class ChatThreadPaneLambda5(
    private val model: ChatModel,
    private val thread: ChatThread,
    private val root: String,
    private val layout: ThreadLayout,
    private val failure: String?,
    private val width: Float,
    private val onOpen: (ThreadReference) -> Unit,
    private val onRetry: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int
) : Function2<Composer, Int?, Unit> {
    public override fun invoke(p1: Composer, p2: Int?) {
        // Sets the lowest bit of the captured change flags, so 4 becomes 5, and ignores the
        // incoming p2.
        ChatThreadPane(model, thread, root, layout, failure, width, onOpen, onRetry, modifier, p1, changed or 0x1)
    }
}
