package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Leaves the space, or closes it when close is set. */
suspend fun leaveSpace(api: SpacesApi, space: String, close: Boolean): String {
    api.leave(space, close)
    // With close, the whole space shuts; otherwise only this member leaves.
    return if (close) "Space closed. Its caps reach no one through it any more." else "You left the space, and your caps came out of it."
}
