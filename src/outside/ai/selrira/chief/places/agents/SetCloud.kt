package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState

/** Turns the Chief's cloud to the opposite of [on], its current state. */
internal suspend fun setCloud(
    model: AgentsModel,
    api: ChiefApi,
    busy: MutableState<Boolean>,
    saidLink: MutableState<Boolean?>,
    said: MutableState<String?>,
    cloud: MutableState<PlacesCloud?>,
    on: Boolean,
) {
    // The target is the negation of the current state: with on true, the cloud is turned off.
    chiefChangePageTurnCloud(model, api, busy, saidLink, said, cloud, !on)
}
