/*
 * Renders a Move text button for confirming a draft move: pressing it closes the confirmation,
 * starts an asynchronous move to the advised destination with true as moveDraft's second argument,
 * and clears the advice.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DraftDestination
import ai.selrira.chief.guard.TextButton

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Private move confirmation button.
internal class ConfirmMoveButton(
  private val confirmMove: MutableState<Boolean>,
  private val advice: MutableState<DraftDestination?>,
  private val scope: CoroutineScope,
  private val composer: ChatThread.Composer,
) : @Composable () -> Unit {
  
  @Composable
  override operator fun invoke() {
    // The destination is bound to it before advice is set to null, so the launched move still
    // receives it; if advice is already null, only the two state resets happen.
    TextButton(
            onClick = {
              confirmMove.value = false
              advice.value?.let { scope.launch { composer.moveDraft(it, true) } }
              advice.value = null
            },
          ) {
      Text("Move")
    }
  }
}
