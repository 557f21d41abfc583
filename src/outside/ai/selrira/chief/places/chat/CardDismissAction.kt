package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

internal class CardDismissAction(private val card: Card, private val chat: ChatModel) {
  /**
   * Goes through CardAnswers.dismiss, unlike the other actions, which call the chat model
   * directly.
   */
  suspend operator fun invoke() {
    CardAnswers.dismiss(card, chat)
  }
}
