/*
 * Removes a system agent by handing the Remove change, with the given key, to the model's
 * changeSystemAgent.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey

suspend fun removeSystemAgent(model: AgentsModel, api: ChiefApi, key: SystemKey, agent: SystemAgent) {
    model.changeSystemAgent(api, key, agent, SystemAgentChange.Remove)
}
