package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.undoAllConnections

/** Undoes `agent`'s connections through the Agents place. */
suspend fun undoAllConnectionsFor(api: ChiefApi, agent: String) {
    val place = api.agentsPlace
    // Any result of undoAllConnections is discarded, and this function returns Unit.
    place.undoAllConnections(agent)
}
