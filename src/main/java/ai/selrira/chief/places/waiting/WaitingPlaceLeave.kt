package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.shell.PlaceCounts

/** Leaving a page: read this place again; see [WaitingModel.load]. */
internal suspend fun leaveWaitingQueue(
    model: WaitingModel,
    api: ChiefApi,
    counts: PlaceCounts,
) {
    // Reading again on leave lets the list reflect whatever changed on that page.
    model.load(api, counts)
}
