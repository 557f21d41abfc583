package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/** Agent-system calls over this API's tool and owner clients. */
val ChiefApi.agentSystems: AgentSystemsApi
    get() = AgentSystemsApi(tools, owner)
