package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi

/** The waiting cards of the Agents place. */
suspend fun waitingCards(places: AgentsPlaceApi): List<WaitingCard> =
    places.waiting()
