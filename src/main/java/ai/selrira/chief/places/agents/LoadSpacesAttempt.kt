package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.spaces
import ai.selrira.chief.places.placeAttempt

/** Which Spaces one agent is in, read through its spaces reference. */
suspend fun loadSpacesAttempt(
    place: AgentsPlaceApi,
    model: AgentPageModel,
    agent: AgentSummary,
) = placeAttempt { place.spaces(model.spacesRef(agent)) }
