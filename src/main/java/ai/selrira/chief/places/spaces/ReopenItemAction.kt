/*
 * Asks the board API to reopen the given item in a space by its id, then returns null.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

internal suspend fun SpaceBoardApi.reopenItemAction(space: String, item: BoardItem): String? {
    reopen(space, item.id)
    return null
}
