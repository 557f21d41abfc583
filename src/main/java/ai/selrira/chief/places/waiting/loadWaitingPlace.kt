/*
 * Loads the waiting place by passing the API and place counts on to the model's load.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.shell.PlaceCounts

internal suspend fun loadWaitingPlace(model: WaitingModel, api: ChiefApi, counts: PlaceCounts) {
    model.load(api, counts)
}
