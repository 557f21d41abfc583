package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

internal class CardOfferAcceptAction(private val chat: ChatModel, private val card: Card) {
  suspend operator fun invoke() {
    // true accepts the offer; CardOfferDeclineAction sends false for the same card.
    chat.answerOffer(card, true)
  }
}
