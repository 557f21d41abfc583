package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the board item to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda16(
    public val q: String,
    public val scope: CoroutineScope,
    public val err: MutableState<String?>,
    public val expanded: MutableState<Boolean>,
    public val cmd: MutableState<String?>,
    public val model: ChatModel,
    public val input: MutableState<String>,
    public val refs: MutableState<List<Ref>>,
) : (Any?) -> Any? {
  /**
   * q is a String fixed at construction, so the body sees the query as it was then, not later
   * input. A non-BoardItem argument throws.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$pTHZ3AtNR4fK_X2tX3AbsacqKd0`(q,
      scope, err, expanded, cmd, model, input, refs, p1 as BoardItem)
}
