package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Receives the launched activity's result and hands it to cardActivityResult, together with the
 * card and its expanded, busy and result state.
 */
internal class ChatCardsExternalSyntheticLambda11(private val model: ChatModel, private val card: Card,
                                                  private val expanded: MutableState<*>, private val busy: MutableState<*>,
                                                  private val scope: CoroutineScope, private val result: MutableState<*>
) : (ActivityResult) -> Any? {
  override fun invoke(p1: ActivityResult): Any? {
    return cardActivityResult(model, card, expanded, busy, scope, result, p1)
  }
}
