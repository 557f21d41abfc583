/*
 * Captures the scope, thread, message, onDone and four state holders in a callback that forwards
 * them unchanged to chatChiefRoutingLambda14 each time it is invoked.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope

/**
 * Has no key, choice or nextState. Its parameter list matches ChatChiefRoutingLambda8 exactly, and
 * only the target function differs.
 */
internal class ChatChiefRoutingLambda14(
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
    chatChiefRoutingLambda14(scope, pageState, noticeState, thread, message, onDone, choicesState, selectedState)
  }
}
