package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

/** Read the agent's current settings through placeAttempt. */
suspend fun AgentsPlaceApi.loadAnswersShown(
    place: AgentsPlaceApi,
    agent: AgentSummary,
) = placeAttempt { readAnswerShown(place, agent) }
