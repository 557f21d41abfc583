package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CloudPanel
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.cloud
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

suspend fun loadCloudIfMissing(cloud: MutableState<CloudPanel?>, failure: MutableState<String?>, api: ChiefApi) {
    // A panel loaded without native sessions counts as missing and is reloaded.
    if (cloud.value?.nativeSessions == null) {
        readPlace(failure, api, cloud, force = true)
    }
}

/**
 * Reads the cloud panel, with the sessions unfinished work may continue in, into [cloud]; what
 * went wrong lands in [failure]. Without [force] a panel already read is kept.
 */
internal suspend fun readPlace(failure: MutableState<String?>, api: ChiefApi, cloud: MutableState<CloudPanel?>, force: Boolean) {
    if (!force && cloud.value != null) return
    when (val got = placeAttempt { api.agentsPlace.cloud(true) }) {
        is PlaceRead.Got -> {
            cloud.value = got.got
            failure.value = null
        }
        is PlaceRead.Failed -> failure.value = got.error.message
    }
}
