/*
 * Packages nine captured values, including the convo and instrs states, as a no-argument function.
 * It forwards them in declaration order to its backtick-named target and returns the result.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda34(
    public val item: BoardItem,
    public val editing: String,
    public val scope: CoroutineScope,
    public val convo: MutableState<List<Msg>>,
    public val instrs: MutableState<List<SpaceChatInstruction>>,
    public val slashOpen: MutableState<Boolean>,
    public val model: ChatModel,
    public val slashCmd: MutableState<String?>,
    public val slashNum: MutableState<String>,
) : () -> Any? {
  /**
   * item and editing are plain values read as they were when this object was built. convo, instrs
   * and the slash states are holders whose current contents the target sees and may change.
   */
  public override operator fun invoke(): Any? = `$r8$lambda$CuZTXRlO13MAB_jZofKJe_Q7kWc`(item,
      editing, scope, convo, instrs, slashOpen, model, slashCmd, slashNum)
}
