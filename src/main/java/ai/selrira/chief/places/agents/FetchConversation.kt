package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.conversation

/** Reads the conversation for the agent's reference. */
suspend fun conversationAnswer(
    api: ChiefApi,
    agent: AgentSummary,
) = api.agentsPlace.conversation(agent.reference)
