/*
 * Loads a further recipient page from a given cursor by delegating to inlineChiefRecipientsLoad
 * with the caller's state holders.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList

internal suspend fun loadInlineChiefRecipientsCursor(
  cursor: String,
  pageState: MutableState<ThreadRecipientPage?>,
  noticeState: MutableState<String?>,
  thread: ChatThread,
  message: ThreadMessage,
  choicesState: MutableState<PersistentList<ThreadChiefRouting.Choice>?>,
  selectedState: MutableState<String?>,
  nextState: MutableState<String?>,
) {
  // The cursor goes last, after every state holder. reloadInlineChiefRecipients makes the
  // identical call without it, so supplying it is the only difference.
  inlineChiefRecipientsLoad(pageState, noticeState, thread, message, choicesState, selectedState, nextState, cursor)
}
