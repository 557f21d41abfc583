/*
 * Draws a text button that clears the reviewing flag and launches a coroutine revealing the
 * primary id on the thread.
 */
package ai.selrira.chief.places.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ends the review, then reveals the primary version.
class ReviewButton(
    private val reviewing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val thread: ChatThread,
    private val primary: String,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TextButton({
            // Set synchronously in the click handler, while the reveal below runs later in the
            // coroutine.
            reviewing.value = false
            scope.launch { revealThread(thread, primary) }
        }) { Text("Switch and reveal") }
    }
}
