package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi

/** Loads the next page and bumps the follow's refresh when the model asks for a restart. */
suspend fun underWayMoreLoad(model: CollaborationModel, api: ChiefApi, follow: UnderWayFollow) {
    model.loadMore(api)
    // Checked only after loadMore returns, so that load's restart request is seen.
    if (model.takeRestart()) follow.refresh++
}
