/*
 * Asks the agents place to undo a merge, keyed by the merge's id and this device's id, and returns
 * the reply's said text.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SourceMerge
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.undoMerge

/**
 * Undoes a whole merge.
 */
public suspend fun undoMergeForSource(
    api: ChiefApi,
    merge: SourceMerge,
    deviceId: String,
): String {
    val agents = api.agentsPlace
    // Only the merge id is sent, so no LocalSource is needed.
    return agents.undoMerge(merge.id, deviceId).said
}
