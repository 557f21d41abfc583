/*
 * Cancels the entry's cycle through the agents place, passing a fixed reason and the caller's key.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.cancel

suspend fun stopThreadRun(client: ChiefApi, entry: ThreadRunEntry, key: String) =
    client.agentsPlace.cancel(entry.cycleId, "Stopped from the Chief app", key)
