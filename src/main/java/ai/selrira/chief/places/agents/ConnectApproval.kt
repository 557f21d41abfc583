package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentConnection
import ai.selrira.chief.client.places.agentsPlace

/** Turn off the approval requirement for the newly connected agent. */
suspend fun connectApproval(api: ChiefApi, made: AgentConnection) =
    api.agentsPlace.setApproval(agentId = made.agent.id, confirm = false)
