package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

internal class CardOfferDeclineAction(private val chat: ChatModel, private val card: Card) {
  suspend operator fun invoke() {
    // false declines; this flag is the only difference from CardOfferAcceptAction.
    chat.answerOffer(card, false)
  }
}
