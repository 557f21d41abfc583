package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the board item to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda19(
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
   * Whatever the body returns is passed back unchanged as Any?. The argument is cast to BoardItem,
   * so null or another type throws here.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$f56ZYl84vvRPE8TZp026xn4tQiE`(q,
      scope, err, expanded, cmd, model, input, refs, p1 as BoardItem)
}
