package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card

suspend fun answerText(api: ChiefApi, card: Card, text: String): Pair<String, Boolean> {
    api.chat.answer(cardId = card.id, text = text)
    return "Answered" to true
}
