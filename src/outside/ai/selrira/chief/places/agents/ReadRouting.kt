package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState

/** Reads the Chief's routing into [routing]; its own failure lands in [routingFailure]. */
internal suspend fun readRouting(routingFailure: MutableState<String?>, api: ChiefApi, routing: MutableState<PlacesRouting?>) {
    // Routing failures go to their own state, apart from the cloud read's failure.
    chiefChangePageReadRouting(routingFailure, api, routing)
}
