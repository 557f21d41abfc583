/*
 * Has the same shape as SpaceBoardKtExternalSyntheticLambda14: ten captured values plus a
 * BoardItem argument appended last, forwarded to its own backtick-named function.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the board item to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda15(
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
   * A null or non-BoardItem argument makes the cast throw before the body runs. The body's result
   * is returned unchanged, and q stays fixed at its construction value while the state fields are
   * read live.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$HFJtYOO3bzKvKCe4R_3xgibOpUo`(q,
      err, expanded, cmd, scope, menuOpen, goal, model, input, refs, p1 as BoardItem)
}
