package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi

/** Read the agent's current settings. */
suspend fun AgentsPlaceApi.readAnswerShown(place: AgentsPlaceApi, agent: AgentSummary) =
    place.agent(agent.reference)
