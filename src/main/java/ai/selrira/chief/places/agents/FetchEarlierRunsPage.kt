package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace

/** A page of the agent's runs from the model's current cursor. */
suspend fun earlierRunsPage(
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentPageModel,
) = api.agentsPlace.runs(agent.reference, model.runsCursor, 20)
