/*
 * Wraps nine captured values in a no-argument callback; each invoke hands them unchanged to
 * chatChiefRoutingLambda10. Unlike its siblings it carries a key string and nextState but no
 * onDone callback.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope

internal class ChatChiefRoutingLambda10(
  private val scope: CoroutineScope,
  private val key: String,
  private val pageState: MutableState<ThreadRecipientPage?>,
  private val noticeState: MutableState<String?>,
  private val thread: ChatThread,
  private val message: ThreadMessage,
  private val choicesState: MutableState<PersistentList<ThreadChiefRouting.Choice>?>,
  private val selectedState: MutableState<String?>,
  private val nextState: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Arguments are positional, and noticeState, selectedState and nextState share the type
    // MutableState<String?>, so swapping them would still compile.
    chatChiefRoutingLambda10(scope, key, pageState, noticeState, thread, message, choicesState, selectedState, nextState)
  }
}
