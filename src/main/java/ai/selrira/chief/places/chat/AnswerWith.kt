package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption

/**
 * AnswerWith — answers a card with the option the user picked.
 */
suspend fun answerWith(model: ChatModel, card: Card, option: CardOption) {
    // Credential cards make this same ChatModel.answer call, so any per-type handling happens in
    // the model.
    model.answer(card, option)
}
