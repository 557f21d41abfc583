package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

// Dismissing a Card posts CardAction.DISMISS for it.
private suspend fun dismissCard(chat: ChatModel, card: Card) {
    // The card is not changed locally; dismissal goes through chat.
    chat.act(card, CardAction.DISMISS)
}
