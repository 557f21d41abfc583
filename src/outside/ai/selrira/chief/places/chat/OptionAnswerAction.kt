/*
 * Hands the card and option to the chat model's answer; it needs a coroutine to call.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption

internal suspend fun optionAnswerAction(model: ChatModel, card: Card, option: CardOption) {
    model.answer(card, option)
}
