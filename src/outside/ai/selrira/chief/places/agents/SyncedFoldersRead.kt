/*
 * Passes its arguments straight to readSyncedFolders in the same order; being suspend, it has to
 * be called from a coroutine.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.LocalSource
import androidx.compose.runtime.MutableState

/**
 * Reads the synced folders into the section's state.
 */
public suspend fun runSyncedFoldersRead(
    failure: MutableState<String?>,
    api: ChiefApi,
    deviceId: String,
    sources: MutableState<List<LocalSource>?>,
    gaps: MutableState<List<String>?>,
) {
    // The call is positional, so keep this order.
    readSyncedFolders(failure, api, deviceId, sources, gaps)
}
