package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.shell.PlaceCounts

/** Reading this place from the server; see [WaitingModel.load]. */
internal suspend fun refreshWaitingCounts(
    model: WaitingModel,
    api: ChiefApi,
    counts: PlaceCounts,
) {
    // This is the same call leaveWaiting makes.
    model.load(api, counts)
}
