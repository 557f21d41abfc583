package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

// Reopens the item in the given space.
private class ReopenItemAction(private val space: String, private val item: BoardItem) {
    /**
     * If reopen throws, the caller gets the exception; otherwise the result is always null.
     */
    suspend operator fun SpaceBoardApi.invoke(): Any? {
        reopen(space, item.id)
        return null
    }
}
