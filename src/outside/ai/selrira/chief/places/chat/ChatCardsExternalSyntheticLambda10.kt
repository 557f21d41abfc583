package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one card's options. It holds the card, scope, context, model, launcher and
 * three state holders, and passes each chosen option to cardOptionClicked.
 */
internal class ChatCardsExternalSyntheticLambda10(private val card: Card, private val scope: CoroutineScope,
                                                  private val context: Context, private val model: ChatModel,
                                                  private val launcher: ManagedActivityResultLauncher<*, *>,
                                                  private val showSnooze: MutableState<*>,
                                                  private val busy: MutableState<*>, private val selected: MutableState<*>
) : (CardOption) -> Any? {
  /**
   * Returns whatever cardOptionClicked returns.
   */
  override fun invoke(p1: CardOption): Any? {
    return cardOptionClicked(card, scope, context, model, launcher, showSnooze, busy, selected, p1)
  }
}
