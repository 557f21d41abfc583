/*
 * Reloads the whole agents model from the api and does nothing more.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

internal suspend fun computerAccessSubmitLoad(model: AgentsModel, api: ChiefApi) {
    model.load(api)
}
