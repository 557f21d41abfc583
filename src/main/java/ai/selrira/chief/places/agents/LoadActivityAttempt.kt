package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

/**
 * One agent's activity. It is only read when the agent's id is a UUID;
 * otherwise the result is an empty list.
 */
suspend fun loadActivityAttempt(
    agent: AgentSummary,
    place: AgentsPlaceApi,
) = placeAttempt {
    // Ids that are not UUIDs never reach place.activity; the labelled return exits only the
    // placeAttempt block.
    if (!AgentsPlaceApi.isUuid(agent.id)) return@placeAttempt emptyList()
    place.activity(agent.id)
}
