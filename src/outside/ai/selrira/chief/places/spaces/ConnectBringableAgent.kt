package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ChatBringable

// Turns on the bringable agent in the given space.
internal suspend fun connectBringableAgent(model: SpacesModel, space: String, bringable: ChatBringable) {
  // Passes enabled = true, with the bringable's agent as the agent id.
  model.changeAgent(space = space, agentId = bringable.agent, enabled = true)
}
