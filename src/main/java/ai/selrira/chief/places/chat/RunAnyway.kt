package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/**
 * RunAnyway — runs a card anyway.
 */
suspend fun runAnyway(model: ChatModel, card: Card) {
    // No precondition is checked here; whether the card may run is left to the model.
    model.runAnyway(card)
}
