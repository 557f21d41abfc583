package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

/** Placed-call variant: reads the whole fleet through [placeAttempt]. */
suspend fun placedFleet(places: AgentsPlaceApi) =
    placeAttempt { places.fleet() }
