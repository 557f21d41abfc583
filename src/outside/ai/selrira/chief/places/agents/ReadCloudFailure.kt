package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CloudPanel
import androidx.compose.runtime.MutableState

/** Reads the cloud state again, with the last flag off. */
private suspend fun readCloudFailure(failure: MutableState<String?>, api: ChiefApi, cloud: MutableState<CloudPanel?>) {
    // Same read as the page's own, only with surface set to false.
    chiefChangePageRead(failure, api, cloud, surface = false)
}
