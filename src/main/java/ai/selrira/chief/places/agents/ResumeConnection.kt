package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace

/** An application taken back named right: one `resume(agentId)` call. */
public suspend fun resumeConnection(api: ChiefApi, agentId: String, name: String): String {
    // This is the same resume call as resumeAll, here limited to one agent.
    api.agentsPlace.resume(agentId)
    return "$name's connection works again."
}
