package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi

/** The Agents place's agent roster, read with the default options. */
suspend fun listedAgents(places: AgentsPlaceApi): List<BridgeAgent> =
    places.list()
