/*
 * Wraps fourteen captured values, most of them MutableState holders, as a no-argument function.
 * Invoking it passes them in declaration order to the backtick-named function and returns its
 * result as Any?.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda10(
    public val input: MutableState<String>,
    public val pending: MutableState<List<Attachment>>,
    public val cmd: MutableState<String?>,
    public val groupItems: MutableState<List<ComposerVoice>>,
    public val expanded: MutableState<Boolean>,
    public val q: String,
    public val scope: CoroutineScope,
    public val err: MutableState<String?>,
    public val model: ChatModel,
    public val refsRefresh: MutableState<Int>,
    public val menuOpen: MutableState<Boolean>,
    public val goal: MutableState<Boolean>,
    public val goalMode: MutableState<String>,
    public val refs: MutableState<List<Ref>>,
) : () -> Any? {
  /**
   * Only q, scope and model are not state holders. q keeps the string it had at construction,
   * while changes the target makes to input, pending, refs and the other states are seen by any
   * other code holding the same holders.
   */
  public override operator fun invoke(): Any? = `$r8$lambda$NMvjBLPRWCLP_Lmtzncew9vdXtg`(input,
      pending, cmd, groupItems, expanded, q, scope, err, model, refsRefresh, menuOpen, goal,
      goalMode, refs)
}
