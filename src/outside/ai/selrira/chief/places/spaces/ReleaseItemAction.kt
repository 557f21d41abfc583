package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

// Releases the item in the given space.
private class ReleaseItemAction(private val space: String, private val item: BoardItem) {
    /**
     * If release throws, the caller gets the exception; otherwise the result is always null.
     */
    suspend operator fun SpaceBoardApi.invoke(): Any? {
        release(space, item.id)
        return null
    }
}
