package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.readingChoices

/**
 * Reading choices for the open agent.
 */
internal suspend fun memoryReadingChoices(
    api: ChiefApi,
    agent: AgentSummary,
) = api.agentsPlace.readingChoices(agent.reference)
