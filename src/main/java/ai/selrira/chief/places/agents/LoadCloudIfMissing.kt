package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CloudPanel

import androidx.compose.runtime.MutableState

suspend fun loadCloudIfMissing(cloud: MutableState<CloudPanel?>, failure: MutableState<String?>, api: ChiefApi) {
    // A panel loaded without native sessions counts as missing and is reloaded.
    if (cloud.value?.nativeSessions == null) {
        readPlace(failure, api, cloud, force = true)
    }
}
