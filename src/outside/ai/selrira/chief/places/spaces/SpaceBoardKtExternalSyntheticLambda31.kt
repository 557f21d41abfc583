/*
 * Binds nine captured values to a one-argument function that takes text. The argument is cast to
 * String and appended after slashCmd.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardAsk
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the given text to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda31(
    public val reqs: BoardAsk,
    public val scope: CoroutineScope,
    public val working: MutableState<Boolean>,
    public val model: ChatModel,
    public val pickerOpen: MutableState<Boolean>,
    public val edits: MutableState<List<String>>,
    public val input: String,
    public val slashOpen: MutableState<Boolean>,
    public val slashCmd: MutableState<String?>,
) : (Any?) -> Any? {
  /**
   * The input field is a String fixed at construction and is separate from the p1 text supplied on
   * each call. A null or non-String p1 makes the cast throw before the target runs.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$tzFQsaTiDoRAolEkxVuiKLuRiZs`(reqs, scope, working,
      model, pickerOpen, edits, input, slashOpen, slashCmd, p1 as String)
}
