/*
 * Starts a recipient load without a cursor, relying on inlineChiefRecipientsLoad's default for its
 * final parameter.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.PersistentList

internal suspend fun reloadInlineChiefRecipients(
  pageState: MutableState<ThreadRecipientPage?>,
  noticeState: MutableState<String?>,
  thread: ChatThread,
  message: ThreadMessage,
  choicesState: MutableState<PersistentList<ThreadChiefRouting.Choice>?>,
  selectedState: MutableState<String?>,
  nextState: MutableState<String?>,
) {
  // Shares every state holder with loadInlineChiefRecipientsCursor, so both paths hand the same
  // page, notice, choices, selected and next holders to the loader.
  inlineChiefRecipientsLoad(pageState, noticeState, thread, message, choicesState, selectedState, nextState)
}
