package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card

suspend fun answerOffer(api: ChiefApi, card: Card, turnOn: Boolean): Pair<String, Boolean> {
    val option = if (turnOn) "turn_on" else "not_now"
    api.chat.answer(cardId = card.id, option = option)
    return if (turnOn) "Turned on" to true else "Not now" to false
}
