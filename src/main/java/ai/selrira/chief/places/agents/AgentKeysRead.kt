package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace

/** Reads the agents place's keys. */
suspend fun readAgentKeys(api: ChiefApi) = api.agentsPlace.keys()
