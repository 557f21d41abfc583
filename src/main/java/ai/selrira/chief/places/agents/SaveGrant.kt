package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKeysChoice
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setGrant

/** Changes what the agent may reach — the connections, or when it asks you. */
internal suspend fun saveGrant(
    api: ChiefApi,
    target: String,
    keys: AgentKeysChoice?,
    asksFirst: Boolean?,
    name: String,
): String {
    api.agentsPlace.setGrant(target, keys, asksFirst)
    // Non-null keys picks the connections message even when asksFirst is also passed.
    return if (keys != null) "Saved the connections $name may use."
    else "Saved when $name asks you."
}
