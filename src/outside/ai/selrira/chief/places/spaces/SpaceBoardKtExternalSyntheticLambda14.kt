/*
 * Binds ten captured values to a one-argument function whose argument must be a BoardItem. The
 * item goes last, after the captured values in declaration order.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the board item to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda14(
    public val q: String,
    public val err: MutableState<String?>,
    public val expanded: MutableState<Boolean>,
    public val cmd: MutableState<String?>,
    public val scope: CoroutineScope,
    public val menuOpen: MutableState<Boolean>,
    public val goal: MutableState<Boolean>,
    public val model: ChatModel,
    public val input: MutableState<String>,
    public val refs: MutableState<List<Ref>>,
) : (Any?) -> Any? {
  /**
   * Passing anything other than a non-null BoardItem makes the cast throw before the target runs.
   * SpaceBoardKtExternalSyntheticLambda15 takes the same fields in the same order but calls a
   * different body, so the two are not interchangeable.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$23_InDLSTV0uScn9f3kOQShlFrc`(q,
      err, expanded, cmd, scope, menuOpen, goal, model, input, refs, p1 as BoardItem)
}
