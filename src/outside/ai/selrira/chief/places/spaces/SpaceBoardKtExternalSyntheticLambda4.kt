/*
 * Wraps ten captured values as a no-argument function. Each call passes them in declaration order
 * to the backtick-named target and returns its result.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda4(
    public val working: MutableState<Boolean>,
    public val convoTitle: String,
    public val item: BoardItem,
    public val scope: CoroutineScope,
    public val messages: MutableState<List<ChatMessage>?>,
    public val model: ChatModel,
    public val chatPanel: MutableState<ChatPanel?>,
    public val pickerOpen: MutableState<Boolean>,
    public val edits: MutableState<List<String>>,
    public val slashOpen: MutableState<Boolean>,
) : () -> Any? {
  /**
   * Here messages is a MutableState holding a nullable list, unlike the plain list and String
   * fields of SpaceBoardKtExternalSyntheticLambda1 and SpaceBoardKtExternalSyntheticLambda2. The
   * target therefore reads whatever list, or null, the state holds at call time.
   */
  public override operator fun invoke(): Any? = `$r8$lambda$JZ8UzHCyIGhNRqebx0TqaP4AMwY`(working,
      convoTitle, item, scope, messages, model, chatPanel, pickerOpen, edits, slashOpen)
}
