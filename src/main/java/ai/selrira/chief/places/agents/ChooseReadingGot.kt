package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.readingChoices

/** Fetches the reading choices offered for the agent. */
internal suspend fun chooseReadingGot(api: ChiefApi, agent: AgentSummary) =
    api.agentsPlace.readingChoices(agent.reference) ?: throw ChiefError.unreadable("chief_agent_show")
