/*
 * Asks the board API to take an item back, returning null when the outcome is "claimed" and
 * otherwise the result's words or a fallback message.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

internal suspend fun SpaceBoardApi.takeBackItemAction(space: String, item: BoardItem): String? {
    val result = takeBack(space, item.id)
    return when {
        result.outcome == "claimed" -> null
        else -> result.words ?: "It went back on the board, but Chief could not take it for you now."
    }
}
