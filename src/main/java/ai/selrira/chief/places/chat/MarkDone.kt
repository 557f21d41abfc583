package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

/**
 * MarkDone — the "Done" action on a card.
 */
suspend fun markDone(model: ChatModel, card: Card) {
    // The action is fixed to CardAction.DONE; other actions need their own act call.
    model.act(card, CardAction.DONE)
}
