package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.spaces

/** Adds the given Spaces to an agent, or removes them from it. */
suspend fun changeSpace(
    api: ChiefApi,
    model: AgentPageModel,
    agent: AgentSummary,
    add: Boolean,
    one: List<String>,
) = api.agentsPlace.spaces(
    agent = model.spacesRef(agent),
    add = if (add) one else emptyList(),
    remove = if (add) emptyList() else one,
)
