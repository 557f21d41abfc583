/*
 * Snoozes one card through the chat API and returns a status label.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

/** Snooze the card until [until]. */
suspend fun ChiefApi.snoozeAct(
    card: Card,
    until: String,
): Pair<String, Boolean> {
    // If this call throws, no label is returned.
    chat.act(card.id, CardAction.SNOOZE, until)
    return "Snoozed" to false
}
