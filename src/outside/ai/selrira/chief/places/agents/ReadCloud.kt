package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState

/** Reads the Chief's cloud state into [cloud]; what went wrong lands in [failure]. */
internal suspend fun readCloud(failure: MutableState<String?>, api: ChiefApi, cloud: MutableState<PlacesCloud?>) {
    // Uses the shared page read with its last flag false.
    chiefChangePageRead(failure, api, cloud, false)
}
