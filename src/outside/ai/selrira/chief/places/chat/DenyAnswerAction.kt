/*
 * Answers the card with its deny option via the chat model, from a coroutine.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption

internal suspend fun denyAnswerAction(model: ChatModel, card: Card, deny: CardOption) {
    model.answer(card, deny)
}
