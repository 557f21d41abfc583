/*
 * Suspending helper that passes the API to the model's loadMore.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi

suspend fun loadMoreSpace(model: CollaborationModel, api: ChiefApi) {
    model.loadMore(api)
}
