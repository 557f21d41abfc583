/*
 * Binds one ThreadChiefRouting.Choice and the shared routing state into a callback, so each invoke
 * passes that specific choice to chatChiefRoutingLambda12.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope

/**
 * The choice is fixed at construction. The MutableState holders are references, so a write through
 * one is seen by every holder of the same object.
 */
internal class ChatChiefRoutingLambda12(
  private val choice: ThreadChiefRouting.Choice,
  private val scope: CoroutineScope,
  private val pageState: MutableState<ThreadRecipientPage?>,
  private val noticeState: MutableState<String?>,
  private val thread: ChatThread,
  private val message: ThreadMessage,
  private val onDone: (ChatThread?) -> Unit,
  private val choicesState: MutableState<PersistentList<ThreadChiefRouting.Choice>?>,
  private val selectedState: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    chatChiefRoutingLambda12(choice, scope, pageState, noticeState, thread, message, onDone, choicesState, selectedState)
  }
}
