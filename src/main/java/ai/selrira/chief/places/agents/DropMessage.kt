package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.dropMessage
import kotlinx.serialization.json.JsonElement

// Asks the agents place to drop the message with the given id.
fun dropMessageAttempt(api: ChiefApi, id: String, key: String): suspend () -> JsonElement = {
  api.agentsPlace.dropMessage(id, key)
}
