package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Stop sharing the space.
 */
suspend fun whosInShare(api: SpacesApi, space: String) {
    // Sharing is always switched off here. False is the only value passed.
    api.share(space, false)
}
