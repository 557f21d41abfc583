/*
 * Fetches one page of a participant's collaboration log and writes the result into caller-owned
 * Compose state holders. earlier is passed through to choose the page.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.collaboration

import androidx.compose.runtime.MutableState

suspend fun UnderWayActivityLoad(
    api: ChiefApi,
    scope: CollaborationScope,
    participant: CollaborationParticipant,
    filter: Boolean,
    earlier: String?,
    refused: (ChiefError) -> String,
    entries: MutableState<List<CollaborationLogEntry>?>,
    next: MutableState<String?>,
    remaining: MutableState<String?>,
    failure: MutableState<String?>
) {
    try {
        val loaded = api.collaboration.log(
            scope,
            participant.id,
            participant.ownerId,
            filter,
            earlier
        )
        // A null list is treated as empty, so the first page and later pages share this append.
        // Loading one page twice adds its entries twice.
        entries.value = entries.value.orEmpty() + loaded.entries
        next.value = loaded.next
        remaining.value = loaded.remaining
    } catch (e: ChiefError) {
        // Only ChiefError is caught. Entries, next and remaining keep their old values, and other
        // exceptions propagate.
        failure.value = refused(e)
    }
}
