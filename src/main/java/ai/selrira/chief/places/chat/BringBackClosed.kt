package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardCleared

/**
 * BringBackClosed — brings back a card that was cleared.
 */
suspend fun bringBackClosed(model: ChatModel, card: Card, cleared: CardCleared) {
    // The CardCleared value goes straight to the model; nothing is checked here first.
    model.bringBack(card, cleared)
}
