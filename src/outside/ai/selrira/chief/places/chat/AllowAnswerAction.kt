/*
 * Answers the card with its allow option through the chat model, from a coroutine.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption

internal suspend fun allowAnswerAction(model: ChatModel, card: Card, allow: CardOption) {
    model.answer(card, allow)
}
