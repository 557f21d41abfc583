package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.instructions

/** Fetch the agent's current instructions. */
suspend fun instructionsAnswer(api: ChiefApi, agent: AgentSummary) =
  api.agentsPlace.instructions(agent.reference)
