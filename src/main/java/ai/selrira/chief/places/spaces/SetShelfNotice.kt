package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Make a space a shelf (or take the shelf flag back off). */
suspend fun setShelfNotice(api: SpacesApi, space: String, on: Boolean): String {
    // Only the shelf flag is given here. The two nulls are for fields this change doesn't set.
    api.update(space, null, null, on)
    return if (on) "It's a shelf now." else "It's no longer a shelf."
}
