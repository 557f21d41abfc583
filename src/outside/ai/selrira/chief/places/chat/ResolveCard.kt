/*
 * Forwards one card to the chat model's act call as a resolved action, with no version.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

/** Marks a card resolved. */
internal suspend fun resolveCard(
    chat: ChatModel,
    card: Card,
) {
    chat.act(card, CardAction.RESOLVED)
}
