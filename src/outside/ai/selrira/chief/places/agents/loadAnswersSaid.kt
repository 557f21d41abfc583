package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

/** Read what the agent has said through placeAttempt. */
suspend fun AgentsPlaceApi.loadAnswersSaid(
    standing: Boolean,
    place: AgentsPlaceApi,
    agent: AgentSummary,
) = placeAttempt { readAnswerSaid(standing, place, agent) }
