package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.checkWork

/** Runs the work check for the given input through the agents place of [api]. */
internal fun CheckWork(api: ChiefApi): suspend (String) -> Any? = { input ->
    val place = api.agentsPlace
    place.checkWork(input)
}
