package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace

/** "Resume" on every agent at once: one `resume()` call with no agent given. */
public suspend fun resumeAll(api: ChiefApi): String {
    // With no agent id given, the call covers every agent at once.
    api.agentsPlace.resume()
    return "Your agents are running again."
}
