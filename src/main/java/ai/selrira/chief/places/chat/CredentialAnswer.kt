package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption

/**
 * CredentialAnswer — a credential card's options are answered like any other.
 */
suspend fun credentialAnswer(model: ChatModel, card: Card, option: CardOption) {
    // No separate credential path: this matches answerWith, passing card and option straight
    // through.
    model.answer(card, option)
}
