package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the board item to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda18(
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
   * Field order matches SpaceBoardKtExternalSyntheticLambda12, with scope and model first. The
   * board item goes last, after the captured values; anything else fails the cast.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$Hjb918gFzW06vCBeZsehy_k23M4`(scope,
      model, q, err, expanded, cmd, input, refs, p1 as BoardItem)
}
