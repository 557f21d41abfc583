/*
 * Has the same captured shape as ChatChiefRoutingLambda14, but invoke forwards to
 * chatChiefRoutingLambda8.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope

internal class ChatChiefRoutingLambda8(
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
    // invoke is an ordinary non-suspending call, so the scope travels with the arguments.
    // noticeState and selectedState share a type and stay distinct only by position.
    chatChiefRoutingLambda8(scope, pageState, noticeState, thread, message, onDone, choicesState, selectedState)
  }
}
