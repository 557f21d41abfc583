/*
 * Forwards an on/off switch to the model's setGrant as on.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

suspend fun reachGrantSwitch(model: AgentsModel, api: ChiefApi, target: String, name: String, on: Boolean) =
    model.setGrant(api, target, name, on = on)
