/*
 * Captures the routing state together with an onDone callback and nextState, and on each invoke
 * forwards all of them, in constructor order, to chatChiefRoutingLambda11.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope

internal class ChatChiefRoutingLambda11(
  private val pageState: MutableState<ThreadRecipientPage?>,
  private val scope: CoroutineScope,
  private val noticeState: MutableState<String?>,
  private val choicesState: MutableState<PersistentList<ThreadChiefRouting.Choice>?>,
  private val thread: ChatThread,
  private val message: ThreadMessage,
  private val onDone: (ChatThread?) -> Unit,
  private val selectedState: MutableState<String?>,
  private val nextState: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // invoke itself does not suspend, so the captured scope is passed on for the callee; the order
    // here differs from the constructor order and must match the callee's parameters.
    chatChiefRoutingLambda11(pageState, scope, noticeState, choicesState, thread, message, onDone, selectedState, nextState)
  }
}
