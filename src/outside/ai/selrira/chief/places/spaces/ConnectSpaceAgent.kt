package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent

// Turns off the agent in the given space.
internal suspend fun connectSpaceAgent(model: SpacesModel, space: String, agent: SpaceAgent) {
  // Passes enabled = false, so this call turns the agent off.
  model.changeAgent(space = space, agentId = agent.id, enabled = false)
}
