package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.giveAllConnections

/** The all-connections tap: give all connections to the target. */
suspend fun giveAllConnectionsDone(api: ChiefApi, target: String) =
    api.agentsPlace.giveAllConnections(target)
