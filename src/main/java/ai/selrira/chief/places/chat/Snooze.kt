/*
 * Posts a snooze action with the ISO-8601 end time, returning a status label and false.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

import java.time.Instant

internal suspend fun snooze(api: ChiefApi, card: Card, until: Instant): Pair<String, Boolean> {
    api.chat.act(card.id, CardAction.SNOOZE, until.toString())
    return "Snoozed" to false
}
