/*
 * A callback that forwards each received list to onChatList, together with the captured scope,
 * state, thread, composer and context.
 */
package ai.selrira.chief.places.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Private list callback.
internal class ChatListHandler(
  private val scope: CoroutineScope,
  private val state: MutableState<*>,
  private val thread: ChatThread,
  private val threadComposer: ChatThread.Composer,
  private val context: Context,
) : (List<*>) -> Unit {
  
  override operator fun invoke(list: List<*>) {
    // All handling of the list, including an empty one, happens in onChatList.
    onChatList(scope, state, thread, threadComposer, context, list)
  }
}
