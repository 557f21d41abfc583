/*
 * Forwards a keys choice for one named target to the model's setGrant, passing choice.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKeysChoice

suspend fun reachGrantChoice(model: AgentsModel, api: ChiefApi, target: String, name: String, choice: AgentKeysChoice) =
    model.setGrant(api, target, name, choice = choice)
