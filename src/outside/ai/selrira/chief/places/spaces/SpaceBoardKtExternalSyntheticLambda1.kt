/*
 * Packages thirteen captured values as a no-argument function object. Each invoke call passes all
 * of them, in declaration order, to the backtick-named function and returns whatever that function
 * returns.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda1(
    public val item: BoardItem,
    public val chatPanel: MutableState<ChatPanel?>,
    public val convoTitle: String,
    public val messages: List<ChatMessage>,
    public val scope: CoroutineScope,
    public val working: MutableState<Boolean>,
    public val pickerOpen: MutableState<Boolean>,
    public val edits: MutableState<List<String>>,
    public val model: ChatModel,
    public val slashOpen: MutableState<Boolean>,
    public val slashCmd: MutableState<String?>,
    public val slashNum: MutableState<String>,
    public val composeSlot: MutableState<Long>,
) : () -> Any? {
  /**
   * The MutableState fields are shared holders, so the target reads and writes their current
   * contents at call time. item, convoTitle and messages stay as they were at construction, so a
   * different item or message list needs a new instance.
   */
  public override operator fun invoke(): Any? = `$r8$lambda$Iw_L814yEP3sfm6g3xPU9oNtrvM`(item, chatPanel, convoTitle, messages, scope, working, pickerOpen, edits, model, slashOpen, slashCmd, slashNum, composeSlot)
}
