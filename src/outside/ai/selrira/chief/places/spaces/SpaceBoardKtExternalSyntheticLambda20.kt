package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them with the given text to the lambda body in SpaceBoard.kt.
class SpaceBoardKtExternalSyntheticLambda20(
    public val scope: CoroutineScope,
    public val slashOpen: MutableState<Boolean>,
    public val model: ChatModel,
    public val input: MutableState<String>,
    public val pending: MutableState<List<Attachment>>,
    public val q: String,
    public val err: MutableState<String?>,
    public val refs: MutableState<List<Ref>>,
) : (Any?) -> Any? {
  /**
   * The argument must be a String; null fails the cast and throws. slashOpen and pending are
   * shared states the body can write.
   */
  public override operator fun invoke(p1: Any?): Any? = `$r8$lambda$b_GLDqYhVwZwIrHHckOwJXGESMg`(scope,
      slashOpen, model, input, pending, q, err, refs, p1 as String)
}
