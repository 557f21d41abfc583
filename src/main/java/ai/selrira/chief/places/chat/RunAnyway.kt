/*
 * Runs a card anyway, either through the chat model or by sending the run-anyway action straight
 * to the API.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CardAction

/**
 * RunAnyway — runs a card anyway.
 */
suspend fun runAnyway(model: ChatModel, card: Card) {
    model.runAnyway(card)
}

internal suspend fun runAnyway(api: ChiefApi, card: Card): Pair<String, Boolean> {
    api.chat.act(card.id, CardAction.RUN_ANYWAY)
    // Reached only when the act call returns without throwing, so the fixed message always pairs
    // with true.
    return "Running now" to true
}
