package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ListedRun

/**
 * Take back a cap-author run through [CapAuthorModel.resume]. This wrapper only hands the run
 * row's id and pinned request to the model.
 */
suspend fun ChiefApi.resumeCapAuthor(model: CapAuthorModel, run: ListedRun) {
    // Passes this ChiefApi's caps along with the row's id and pinned request, unchanged.
    model.resume(caps, run.runId, run.request)
}
