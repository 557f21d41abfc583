package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

/** Placed-call variant: reads the waiting cards through [placeAttempt]. */
suspend fun placedWaitingCards(places: AgentsPlaceApi) =
    placeAttempt { places.waiting() }
