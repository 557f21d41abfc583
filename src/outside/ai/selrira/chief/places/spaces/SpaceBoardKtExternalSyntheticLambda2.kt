/*
 * Wraps eleven captured values as a no-argument function and passes them unchanged, in declaration
 * order, to its backtick-named target.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda2(
    public val item: BoardItem,
    public val chatPanel: MutableState<ChatPanel?>,
    public val convoTitle: String,
    public val messages: String,
    public val scope: CoroutineScope,
    public val working: MutableState<Boolean>,
    public val pickerOpen: MutableState<Boolean>,
    public val edits: MutableState<List<String>>,
    public val model: ChatModel,
    public val slashOpen: MutableState<Boolean>,
    public val slashCmd: MutableState<String?>,
) : () -> Any? {
  /**
   * Unlike SpaceBoardKtExternalSyntheticLambda1, messages here is a String rather than a list of
   * ChatMessage. slashNum and composeSlot are not captured, so the target gets no access to those
   * two states through this object.
   */
  public override operator fun invoke(): Any? = `$r8$lambda$5Dl3OfEs0bF8Dg6qvS5D3JURXsU`(item, chatPanel,
      convoTitle, messages, scope, working, pickerOpen, edits, model, slashOpen, slashCmd)
}
