package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpacesApi

/** Loads what can be added to the space; an error becomes the notice while the connection is active. */
suspend fun loadAddable(api: SpacesApi, space: String, model: SpacesModel, connection: Int) {
    try {
        val list = api.addable(space)
        // A result arriving after the connection changed is dropped, so stale loads can't
        // overwrite newer state.
        if (model.active(connection)) model.addable = model.addable + (space to list)
    } catch (err: ChiefError) {
        if (model.active(connection)) model.notice = err.message
    }
}
