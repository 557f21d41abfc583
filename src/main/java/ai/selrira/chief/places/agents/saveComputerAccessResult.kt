package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentAccessWrite
import ai.selrira.chief.client.places.saveAgentAccess

/** Save the computer-access choice. */
suspend fun ChiefApi.saveComputerAccessResult(selected: AgentAccessWrite) =
    owner.saveAgentAccess(selected)
