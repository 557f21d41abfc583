package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

internal class CardMarkDoneAction(private val chat: ChatModel, private val card: Card) {
  /**
   * Sends CardAction.DONE through the chat model; suspends, so call it from a coroutine.
   */
  suspend operator fun invoke() {
    chat.act(card, CardAction.DONE)
  }
}
