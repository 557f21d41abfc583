package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the board item to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda12(
    public val scope: CoroutineScope,
    public val model: ChatModel,
    public val q: String,
    public val err: MutableState<String?>,
    public val expanded: MutableState<Boolean>,
    public val cmd: MutableState<String?>,
    public val input: MutableState<String>,
    public val refs: MutableState<List<Ref>>,
) : (Any?) -> Any? {
  /**
   * The argument must be a BoardItem. Null or any other type fails the cast and throws before the
   * body runs.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$I5d1wdfkCA2NKHl3RFZcwuRWIMA`(scope,
      model, q, err, expanded, cmd, input, refs, p1 as BoardItem)
}
