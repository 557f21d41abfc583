/*
 * Sets one system key aside by its key id through the agent-systems API, then returns the words to
 * show.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.agentSystems

/** Set a system key aside. */
internal suspend fun saveSystemAside(api: ChiefApi, key: SystemKey): String {
    api.agentSystems.setAside(key.keyId)
    return "${key.name} is set aside. Add it again from Add."
}
