package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentFeedbackPage
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.feedback

/** Read the agent's first feedback page; null when not standing. */
suspend fun AgentsPlaceApi.readAnswerSaid(
    standing: Boolean,
    place: AgentsPlaceApi,
    agent: AgentSummary,
): AgentFeedbackPage? = if (standing) place.feedback(agent.reference) else null
