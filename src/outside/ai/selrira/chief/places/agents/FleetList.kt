package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi

/** The whole fleet, read with the default options. */
suspend fun fleetList(places: AgentsPlaceApi): FleetList =
    places.fleet()
