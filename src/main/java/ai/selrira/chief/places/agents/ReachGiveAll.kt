package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/** Gives every connection; once done, hands `act` an empty follow-up step. */
suspend fun reachGiveAll(model: AgentsModel, api: ChiefApi, target: String, name: String, act: (suspend () -> Unit) -> Unit) =
    model.giveAllConnections(api, target, name) { act {} }
